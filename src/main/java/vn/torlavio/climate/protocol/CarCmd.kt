/*
 * Holds the outbound car-settings tokens as plain strings, mostly as on/off pairs, plus two
 * builders that append a duration in seconds; AcCmd.car can frame any of them as `#1,token&`.
 */
package vn.torlavio.climate.protocol

/**
 * Car-settings command tokens.
 */
object CarCmd {
    const val TIME_12H = "12h"
    const val TIME_24H = "24h"
    const val LANG_VI = "language_v"
    const val LANG_EN = "language_n"

    /**
     * CarState.parse reads the matching inbound flag inverted: "1" there means driver-only unlock.
     */
    const val UNLOCK_ALL    = "all_unlock"
    const val UNLOCK_DRIVER = "d_unlock"

    const val HORN_ON = "horn_on"
    const val HORN_OFF = "horn_off"

    const val LOCK_SPEED_ON = "lockspeed_on"
    const val LOCK_SPEED_OFF = "lockspeed_off"
    const val AUTO_LOCK_ON = "auto_lock_on"
    const val AUTO_LOCK_OFF = "auto_lock_off"
    const val AUTO_UNLOCK_ON = "auto_unlock_on"
    const val AUTO_UNLOCK_OFF = "auto_unlock_off"

    const val TRUNK_ON = "trunk_on"
    const val TRUNK_OFF = "trunk_off"

    const val AMBIENT_ON = "ambientlight_on"
    const val AMBIENT_OFF = "ambientlight_off"
    const val DRL_ON = "daylight_on"
    const val DRL_OFF = "daylight_off"

    const val MIRROR_ON = "automirror_on"
    const val MIRROR_OFF = "automirror_off"

    /**
     * The value is appended without any range check, so welcomeLight(30) gives "welcomelight_30".
     */
    fun welcomeLight(sec: Int) = "welcomelight_$sec"
    fun guideLight(sec: Int) = "guidelight_$sec"
}
