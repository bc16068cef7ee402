package vn.torlavio.climate.settings

/**
 * Tuỳ chọn hiển thị các nút trên widget. `true` = hiện (mặc định).
 */
data class WidgetPrefs(
    val showAc: Boolean = true,
    val showAuto: Boolean = true,
    val showSync: Boolean = true,
    val showRecirc: Boolean = true,
    val showFan: Boolean = true,
    val showPassenger: Boolean = true,
    val showDefrost: Boolean = true,
    val showMax: Boolean = true,
    val showIon: Boolean = true,
)
