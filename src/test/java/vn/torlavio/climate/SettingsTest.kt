package vn.torlavio.climate

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.stubs.Host

/** J8 controls and display, from the settings screen (a class of its own: Prefs is read once a process). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    @Test fun knobThemeAndClockReachMegaNightThemeIsKept() {
        val (mega, _) = openApp("SETTINGS")
        compose.onNodeWithText("Điều khiển & hiển thị").performClick()
        compose.click("Nền đen")
        compose.click("Gửi giờ")
        compose.click("Đêm")
        compose.waitFor { mega.knobTheme == 1 && mega.clock.isNotEmpty() }
        assertTrue("#5,1&" in mega.received)
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString(), mega.clock.substringBefore(':'))
        assertEquals(Prefs.Theme.NIGHT, Prefs.flow.value.theme)
        assertEquals(Prefs.Theme.NIGHT.ordinal, app.getSharedPreferences("lux_settings", 0).getInt("theme", -1))
        assertTrue(Prefs.isDark(app))
    }
}
