package vn.torlavio.climate.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tuỳ chọn của app (giao diện, vuốt chỉnh nhiệt, nút widget), lưu trong SharedPreferences.
 */
object Prefs {
    /** AUTO theo chế độ tối của hệ thống. */
    enum class Theme { AUTO, DAY, NIGHT }

    data class AppPrefs(
        val theme: Theme = Theme.AUTO,
        val swipeToAdjust: Boolean = false,
        val widget: WidgetPrefs = WidgetPrefs(),
    )

    private var sp: SharedPreferences? = null
    private val _flow = MutableStateFlow(AppPrefs())
    val flow: StateFlow<AppPrefs> = _flow

    /** Đọc tuỳ chọn đã lưu; gọi lại nhiều lần cũng chỉ đọc một lần. */
    @Synchronized
    fun init(ctx: Context) {
        if (sp != null) return
        val p = ctx.applicationContext.getSharedPreferences("lux_settings", Context.MODE_PRIVATE)
        sp = p
        val w = WidgetPrefs()
        _flow.value = AppPrefs(
            theme = Theme.entries.getOrElse(p.getInt("theme", 0)) { Theme.AUTO },
            swipeToAdjust = p.getBoolean("swipe", false),
            widget = WidgetPrefs(
                showAc = p.getBoolean("w_ac", w.showAc),
                showAuto = p.getBoolean("w_auto", w.showAuto),
                showSync = p.getBoolean("w_sync", w.showSync),
                showRecirc = p.getBoolean("w_recirc", w.showRecirc),
                showFan = p.getBoolean("w_fan", w.showFan),
                showPassenger = p.getBoolean("w_passenger", w.showPassenger),
            ),
        )
    }

    /** Đổi rồi lưu ngay. */
    fun update(change: (AppPrefs) -> AppPrefs) {
        val n = change(_flow.value)
        _flow.value = n
        val w = n.widget
        sp?.edit()
            ?.putInt("theme", n.theme.ordinal)
            ?.putBoolean("swipe", n.swipeToAdjust)
            ?.putBoolean("w_ac", w.showAc)
            ?.putBoolean("w_auto", w.showAuto)
            ?.putBoolean("w_sync", w.showSync)
            ?.putBoolean("w_recirc", w.showRecirc)
            ?.putBoolean("w_fan", w.showFan)
            ?.putBoolean("w_passenger", w.showPassenger)
            ?.apply()
    }

    fun isDark(ctx: Context): Boolean = isDark(ctx, flow.value)

    fun isDark(ctx: Context, prefs: AppPrefs): Boolean = when (prefs.theme) {
        Theme.DAY -> false
        Theme.NIGHT -> true
        Theme.AUTO -> (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
}
