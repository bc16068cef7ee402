package vn.torlavio.climate.ui

/**
 * Một cửa gió cho bọt ion: vị trí (x, y), hướng thổi (dx, dy), và bên ghế lái
 * hay ghế phụ.
 */
data class Vent(val x: Float, val y: Float, val dx: Float, val dy: Float, val driver: Boolean)
