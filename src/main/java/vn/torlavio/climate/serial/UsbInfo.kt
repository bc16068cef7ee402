package vn.torlavio.climate.serial

/**
 * Thông tin một thiết bị USB: tên, VID/PID, đã có quyền truy cập hay chưa
 * và tên driver serial ([driver] = null khi không có).
 */
data class UsbInfo(
    val name: String,
    val vid: Int,
    val pid: Int,
    val permission: Boolean,
    val driver: String?)
