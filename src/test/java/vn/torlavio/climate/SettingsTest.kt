package vn.torlavio.climate

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.widget.ClimateWidget

/** Controls, display and widget buttons, from the settings screen (a class of its own: Prefs is read once a process). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * An empty rule, because the activity is launched by openApp through ActivityScenario rather
     * than by the rule itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    @Test fun knobThemeAndClockReachMegaNightThemeIsKept() {
        val (mega, _) = openApp("SETTINGS")
        compose.onNodeWithText("Điều khiển & hiển thị").performClick()
        compose.click("Nền đen")
        compose.click("Gửi giờ")
        compose.click("Đêm")
        // Both are awaited together because the knob theme and the clock reach the Mega as
        // separate frames, #5 and #4, which may arrive in either order.
        compose.waitFor { mega.knobTheme == 1 && mega.clock.isNotEmpty() }
        assertTrue("#5,1&" in mega.received)
        // The Mega stores "#4,h,m&" as "h:m", so only the hour part is compared with the device
        // clock.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString(), mega.clock.substringBefore(':'))
        assertEquals(Prefs.Theme.NIGHT, Prefs.flow.value.theme)
        // The default of -1 makes a missing "theme" key fail instead of matching an ordinal.
        assertEquals(Prefs.Theme.NIGHT.ordinal, app.getSharedPreferences("lux_settings", 0).getInt("theme", -1))
        assertTrue(Prefs.isDark(app))

        // The widget's SYNC and passenger buttons go with their toggles.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is created before the toggles change, so their updates are applied to this
        // view.
        val view = widgets.getViewFor(widgets.createWidget(ClimateWidget::class.java, R.layout.widget_climate))
        for (label in listOf("SYNC", "Nhiệt ghế phụ")) {
            compose.onNodeWithText(label).performScrollTo()
            // toggleOf finds the switch by the row's height, since the switch carries no text of
            // its own.
            compose.toggleOf(label).performClick()
        }
        compose.waitFor { view.findViewById<View>(R.id.w_sync).visibility == View.GONE }
        assertEquals(View.GONE, view.findViewById<View>(R.id.w_temp_p).visibility)
        // The default is true, so the check only passes if the key was actually written as false.
        assertFalse(app.getSharedPreferences("lux_settings", 0).getBoolean("w_passenger", true))
    }
}
