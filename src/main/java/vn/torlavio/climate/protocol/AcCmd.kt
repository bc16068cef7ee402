package vn.torlavio.climate.protocol

/** Outbound command codes — text-based tokens wrapped in `#n,code&`. */
object AcCmd {
    // Power
    const val START = "start"
    // Global row buttons
    const val RECIRC = "wind"          // RECIRCULATION
    const val AC = "ac"
    const val DEFROST = "wind_front"    // DEFROST
    const val SYNC = "sync"
    const val ION = "ion"
    const val MAX_AC = "max_ac"

    // Multi-function choices
    val MULTI_FUNCTIONS = listOf("ION", "A/C", "AUTO", "Camera", "MAX A/C")
    // Knob themes
    val KNOB_THEMES = listOf("Trống đồng", "Nền đen")


    // Per-side fan/mode codes — same key space, different sender.
    // driver=true sends `d_xxx`, driver=false sends `p_xxx` (passenger).
    fun tempUp(driver: Boolean) = if (driver) "d_temp_up" else "p_temp_up"
    fun tempDown(driver: Boolean) = if (driver) "d_temp_down" else "p_temp_down"
    fun fanUp(driver: Boolean) = if (driver) "d_wind_up" else "p_wind_up"
    fun fanDown(driver: Boolean) = if (driver) "d_wind_down" else "p_wind_down"
    fun fanOff(driver: Boolean) = if (driver) "d_wind_off" else "p_wind_off"
    fun auto(driver: Boolean) = if (driver) "d_wind_auto" else "p_wind_auto"
    fun modeNext(driver: Boolean) = if (driver) "d_wind_change" else "p_wind_change"
    /**
     * 1 gives top, 2 gives both, and any other value, including 0 and 3, gives bottom. For
     * example, mode(false, 2) is "p_wind_both".
     */
    fun mode(driver: Boolean, mode: Int): String = (if (driver) "d_" else "p_") + when (mode) {
        1 -> "wind_top"
        2 -> "wind_both"
        else -> "wind_bottom"
    }

    // Frame builders
    fun ac(cmd: String) = "#0,$cmd&"
    fun car(cmd: String) = "#1,$cmd&"
    /**
     * Numbers are written without zero padding, so time(9, 5) is "#4,9,5&".
     */
    fun time(hour: Int, minute: Int) = "#4,$hour,$minute&"
    /**
     * n is not range-checked and must follow the MULTI_FUNCTIONS order.
     */
    fun multiFunction(n: Int) = "#3,$n&"     // 0..4 = ION, A/C, AUTO, Camera, MAX A/C
    fun knobTheme(n: Int) = "#5,$n&"         // 0 = Trống đồng, 1 = Nền đen
}
