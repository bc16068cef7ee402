package vn.torlavio.climate

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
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
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** J8 controls and display, from the settings screen (one test: Prefs is read once a process). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    private fun openSettings(): Mega {
        val mega = Host.attach(app)!!
        assertTrue(Host.await { ClimateService.ac.value.connected })
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("screen", "SETTINGS"))
        compose.waitForIdle()
        return mega
    }

    private fun waitFor(cond: () -> Boolean) = assertTrue(Host.await { compose.waitForIdle(); cond() })

    @Test fun knobThemeAndClockReachMegaNightThemeIsKept() {
        val mega = openSettings()
        compose.onNodeWithText("Điều khiển & hiển thị").performClick()
        compose.onNodeWithText("Nền đen").performClick()
        compose.onNodeWithText("Gửi giờ").performClick()
        compose.onNodeWithText("Đêm").performScrollTo().performClick()
        waitFor { mega.knobTheme == 1 && mega.clock.isNotEmpty() }
        assertTrue("#5,1&" in mega.received)
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY).toString(), mega.clock.substringBefore(':'))
        assertEquals(Prefs.Theme.NIGHT, Prefs.flow.value.theme)
        assertEquals(Prefs.Theme.NIGHT.ordinal, app.getSharedPreferences("lux_settings", 0).getInt("theme", -1))
        assertTrue(Prefs.isDark(app))
        assertFalse(compose.onAllNodesWithText("Trống đồng").fetchSemanticsNodes().isEmpty())
    }
}
