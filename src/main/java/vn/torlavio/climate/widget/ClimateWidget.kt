/*
 * Renders the home-screen climate card from the AC state held by ClimateService and the widget
 * toggles in Prefs, and wires each button to a broadcast PendingIntent aimed back at this
 * provider. onUpdate and refresh both call build once per placed widget id. A tap comes back
 * through onReceive as an ACTION_CMD broadcast, whose "raw" extra is checked against the commands
 * the buttons can issue before it is passed to ClimateService.send. build reads shared state only
 * and keeps none of its own.
 */
package vn.torlavio.climate.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import vn.torlavio.climate.R
import vn.torlavio.climate.protocol.AcCmd
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.ui.MainActivity
import vn.torlavio.climate.ui.Skin

/** Home-screen climate widget. Each control button broadcasts a command to [ClimateService]. */
class ClimateWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // The service is started before the views are built, so build reads ClimateService.ac
        // after the service has been asked to run.
        ClimateService.start(ctx)
        ids.forEach { mgr.updateAppWidget(it, build(ctx)) }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // The base class still dispatches the standard widget broadcasts, such as the update that
        // leads to onUpdate; only ACTION_CMD carries a command here.
        super.onReceive(ctx, intent)
        // A missing extra, or a string that matches none of the button commands, is dropped and
        // nothing is sent; the set is rebuilt on each receive.
        if (intent.action == ACTION_CMD) intent.getStringExtra("raw")
            ?.takeIf { it in widgetCommands() }
            ?.let { ClimateService.send(ctx, it) }
    }

    companion object {
        /**
         * cmd puts this action on every button intent and onReceive matches on it, so the two must
         * stay identical.
         */
        private const val ACTION_CMD = "vn.torlavio.climate.widget.CMD"

        /** The commands that the widget's own buttons can issue. */
        private fun widgetCommands(): Set<String> = setOf(
            AcCmd.ac(AcCmd.fanOff(true)),
            AcCmd.ac(AcCmd.START),
            AcCmd.ac(AcCmd.tempDown(true)),
            AcCmd.ac(AcCmd.tempUp(true)),
            AcCmd.ac(AcCmd.tempDown(false)),
            AcCmd.ac(AcCmd.tempUp(false)),
            AcCmd.ac(AcCmd.fanDown(true)),
            AcCmd.ac(AcCmd.fanUp(true)),
            AcCmd.ac(AcCmd.AC),
            AcCmd.ac(AcCmd.auto(true)),
            AcCmd.ac(AcCmd.SYNC),
            AcCmd.ac(AcCmd.RECIRC),
        )

        /** Re-render every placed widget from current Prefs + AC state. */
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // An empty array means no widget is placed, and nothing is rendered.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, ClimateWidget::class.java))
            if (ids.isNotEmpty()) for (id in ids) mgr.updateAppWidget(id, build(ctx))
        }

        /**
         * Intent equality ignores extras, so with FLAG_UPDATE_CURRENT two buttons sharing a
         * request code would share one PendingIntent and the later "raw" would overwrite the
         * earlier; hence the distinct req values 1 to 11.
         */
        private fun cmd(ctx: Context, raw: String, req: Int): PendingIntent {
            val i = Intent(ctx, ClimateWidget::class.java).setAction(ACTION_CMD).putExtra("raw", raw)
            return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * The bounds are inclusive: 16.0 gives "LO", 32.0 gives "HI", 22.5 gives "22.5"; the
         * format uses the default locale, so the decimal separator can be a comma.
         */
        internal fun fmt(t: Float) = when {
            t <= 16f -> "LO"; t >= 32f -> "HI"; else -> "%.1f".format(t)
        }

        /**
         * GONE rather than INVISIBLE, so hidden blocks take no space in the card.
         */
        private fun setVisible(views: RemoteViews, id: Int, visible: Boolean) =
            views.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)

        private fun build(ctx: Context): RemoteViews {
            val ac = ClimateService.ac.value
            val on = ac.power
            // Prefs.init runs before Prefs.flow is read, because build can run from a broadcast
            // before any other code has set Prefs up.
            Prefs.init(ctx)
            val w = Prefs.flow.value.widget
            val s = Skin(Prefs.isDark(ctx))
            val views = RemoteViews(ctx.packageName, R.layout.widget_climate)

            // Card background + text ink follow the day/night skin.
            val ink = if (s.dark) 0xFFECEDEF.toInt() else 0xFF2E2D30.toInt()
            // RemoteViews cannot hold a drawable directly, so the view's setBackgroundResource
            // method is named and called with a resource id.
            views.setInt(R.id.w_root, "setBackgroundResource",
                if (s.dark) R.drawable.widget_bg_dark else R.drawable.widget_bg)
            listOf(R.id.w_title, R.id.w_temp_d, R.id.w_temp_p, R.id.w_fan)
                .forEach { views.setTextColor(it, ink) }

            // Per-block visibility (settings toggles).
            setVisible(views, R.id.w_temp_p_down, w.showPassenger)
            setVisible(views, R.id.w_temp_p, w.showPassenger)
            setVisible(views, R.id.w_temp_p_up, w.showPassenger)
            setVisible(views, R.id.w_fan_down, w.showFan)
            setVisible(views, R.id.w_fan, w.showFan)
            setVisible(views, R.id.w_fan_up, w.showFan)
            setVisible(views, R.id.w_ac, w.showAc)
            setVisible(views, R.id.w_auto, w.showAuto)
            setVisible(views, R.id.w_sync, w.showSync)
            setVisible(views, R.id.w_recirc, w.showRecirc)

            // While power is off, every readout shows a dash instead of stale values.
            views.setTextViewText(R.id.w_temp_d, if (on) fmt(ac.driver.temp) else "—")
            views.setTextViewText(R.id.w_temp_p, if (on) fmt(ac.passenger.temp) else "—")
            // In auto mode the fan readout is "A" instead of the driver fan level.
            views.setTextViewText(R.id.w_fan, if (on) (if (ac.driver.auto) "A" else ac.driver.fan.toString()) else "—")
            // The first matching case wins: connection is checked before power, so a disconnected
            // unit never shows the power, auto or cooling text.
            views.setTextViewText(R.id.w_status, when {
                !ac.connected -> "Chưa kết nối"
                !on -> "Đang tắt"
                ac.driver.auto -> "Tự động"
                ac.ac -> "Đang làm mát"
                else -> "Chỉ quạt"
            })

            // Toggle buttons take their image from the skin according to their active state.
            views.setImageViewResource(R.id.w_power, s.power(on))
            // Each toggle shows active only while power is on, so an off unit shows every toggle
            // inactive whatever its stored flag.
            views.setImageViewResource(R.id.w_ac, s.ac(on && ac.ac))
            views.setImageViewResource(R.id.w_auto, s.auto(on && ac.driver.auto))
            views.setImageViewResource(R.id.w_recirc, s.recirc(on && ac.recirc))
            views.setImageViewResource(R.id.w_temp_d_down, s.tempDown)
            views.setImageViewResource(R.id.w_temp_d_up, s.tempUp)
            views.setImageViewResource(R.id.w_temp_p_down, s.tempDown)
            views.setImageViewResource(R.id.w_temp_p_up, s.tempUp)
            // Sync is drawn as a background plus text colour rather than an image, and the two
            // must change together.
            views.setInt(R.id.w_sync, "setBackgroundResource",
                if (on && ac.sync) R.drawable.widget_btn_on else R.drawable.widget_btn_off)
            views.setTextColor(R.id.w_sync, if (on && ac.sync) Color.WHITE else ink)

            // The same button sends fanOff(true) when the unit is on and START when it is off;
            // both appear in widgetCommands.
            views.setOnClickPendingIntent(R.id.w_power, cmd(ctx, AcCmd.ac(if (on) AcCmd.fanOff(true) else AcCmd.START), 1))
            views.setOnClickPendingIntent(R.id.w_temp_d_down, cmd(ctx, AcCmd.ac(AcCmd.tempDown(true)), 2))
            views.setOnClickPendingIntent(R.id.w_temp_d_up, cmd(ctx, AcCmd.ac(AcCmd.tempUp(true)), 3))
            views.setOnClickPendingIntent(R.id.w_temp_p_down, cmd(ctx, AcCmd.ac(AcCmd.tempDown(false)), 4))
            views.setOnClickPendingIntent(R.id.w_temp_p_up, cmd(ctx, AcCmd.ac(AcCmd.tempUp(false)), 5))
            views.setOnClickPendingIntent(R.id.w_fan_down, cmd(ctx, AcCmd.ac(AcCmd.fanDown(true)), 6))
            views.setOnClickPendingIntent(R.id.w_fan_up, cmd(ctx, AcCmd.ac(AcCmd.fanUp(true)), 7))
            views.setOnClickPendingIntent(R.id.w_ac, cmd(ctx, AcCmd.ac(AcCmd.AC), 8))
            views.setOnClickPendingIntent(R.id.w_auto, cmd(ctx, AcCmd.ac(AcCmd.auto(true)), 9))
            views.setOnClickPendingIntent(R.id.w_sync, cmd(ctx, AcCmd.ac(AcCmd.SYNC), 10))
            views.setOnClickPendingIntent(R.id.w_recirc, cmd(ctx, AcCmd.ac(AcCmd.RECIRC), 11))
            // Title opens the full app.
            views.setOnClickPendingIntent(R.id.w_title, PendingIntent.getActivity(ctx, 20,
                Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            return views
        }
    }
}
