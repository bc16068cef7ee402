/*
 * Names the four screens; enum order fixes each constant's ordinal.
 */
package vn.torlavio.climate.ui

enum class Screen { CLIMATE, CAR, SETTINGS, MEGA }
