/*
 * Maps one dark flag, fixed at construction, to the Compose colours and drawable resource IDs that
 * the climate screens use. Every member is a getter or function, so each read re-checks the flag
 * instead of caching a value. Stateful icons first choose their on or off drawable from the
 * argument, then hand that light and dark pair to pick, which makes the final choice by theme.
 */
package vn.torlavio.climate.ui

import androidx.compose.ui.graphics.Color

import vn.torlavio.climate.R

// Day/night colours and drawables; night variants use the *_drak resources.
class Skin(val dark: Boolean) {
    // Surface fills, text and control colours.
    val bg: Color get() = Color(if (dark) 0xFF0E1012 else 0xFFFFFDFF)
    val ink: Color get() = Color(if (dark) 0xFFECEDEF else 0xFF2E2D30)
    val muted: Color get() = Color(if (dark) 0xFF8A8F98 else 0xFF8E8C90)
    val faint: Color get() = Color(if (dark) 0xFF5A6068 else 0xFFB9B7BB)
    val pill: Color get() = Color(if (dark) 0xFF1C2024 else 0xFFF5F3F5)
    val btnOff: Color get() = Color(if (dark) 0x33FFFFFF else 0x1A959595)
    /**
     * Unlike the surrounding colours, this accent is the same in day and night, so the active
     * button looks identical in both themes.
     */
    val btnOn: Color get() = Color(0xFF5877D6)
    val tabOn: Color get() = Color(if (dark) 0xFF23272C else 0xFFEEECEE)
    val dashOn: Color get() = Color(0xFF658ABF)
    /**
     * dashOn just above is shared by both themes; only the inactive dash colour follows the dark
     * flag.
     */
    val dashOff: Color get() = Color(if (dark) 0xFF3A3F46 else 0xFFDCDADC)
    val modeOn: Color get() = Color(if (dark) 0xFF2A3650 else 0xFFE1E8F3)
    val link: Color get() = Color(if (dark) 0xFF8FB0F0 else 0xFF3F6CB0)

    // Cabin background image.
    val cabin: Int get() = if (dark) R.drawable.aircon_bg_drak else R.drawable.aircon_bg

    // Rear cabin background image.
    val cabinRear: Int get() = if (dark) R.drawable.aircon_rear_bg_drak else R.drawable.aircon_rear_bg

    /**
     * Each pick call lists the day resource first and the night one second; swapping them would
     * show night icons by day.
     */
    fun power(on: Boolean): Int = if (on) pick(R.drawable.ic_open_open, R.drawable.ic_open_open_drak) else pick(R.drawable.ic_open_close, R.drawable.ic_open_close_drak)
    fun ac(on: Boolean): Int = if (on) pick(R.drawable.ic_ac_open, R.drawable.ic_ac_open_drak) else pick(R.drawable.ic_ac_close, R.drawable.ic_ac_close_drak)
    /**
     * Only the off drawable of this icon is exposed here, so the property takes no on flag.
     */
    val maxOff: Int get() = pick(R.drawable.ic_acmax_close, R.drawable.ic_acmax_close_drak)
    fun auto(on: Boolean): Int = if (on) pick(R.drawable.ic_auto_open, R.drawable.ic_auto_open_drak) else pick(R.drawable.ic_auto_close, R.drawable.ic_auto_close_drak)
    fun recirc(on: Boolean): Int = if (on) pick(R.drawable.ic_cycle_oi, R.drawable.ic_cycle_oi_drak) else pick(R.drawable.ic_cycle_co, R.drawable.ic_cycle_co_drak)
    fun defrost(on: Boolean): Int = if (on) pick(R.drawable.ic_qcs_open, R.drawable.ic_qcs_open_drak) else pick(R.drawable.ic_qcs_close, R.drawable.ic_qcs_close_drak)
    val settings: Int get() = pick(R.drawable.ic_set, R.drawable.ic_set_drak)
    val tempUp: Int get() = pick(R.drawable.ic_temp_jia, R.drawable.ic_temp_jia_drak)
    val tempDown: Int get() = pick(R.drawable.ic_temp_jian, R.drawable.ic_temp_jian_drak)
    fun ion(on: Boolean): Int = if (on) pick(R.drawable.ic_kqjh_open, R.drawable.ic_kqjh_open_drak) else pick(R.drawable.ic_kqjh_close, R.drawable.ic_kqjh_close_drak)

    // Airflow mode icon; same drawable in day and night.
    fun mode(m: Int): Int = when (m) { 1 -> R.drawable.ic_dialog_wind_m_l; 2 -> R.drawable.ic_dialog_wind_mb_l; else -> R.drawable.ic_dialog_wind_b_l }

    /**
     * Returns darkRes only when dark is true, so any call with an unchanged day resource still
     * renders correctly in day mode.
     */
    private fun pick(lightRes: Int, darkRes: Int): Int = if (dark) darkRes else lightRes
}
