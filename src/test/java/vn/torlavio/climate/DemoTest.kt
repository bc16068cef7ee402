/*
 * Launches MainActivity by hand with the "demo" extra set, so the empty compose rule only finds
 * the running activity. It checks that the demo state is ready as soon as launch returns. One
 * press of driver temperature up then moves both zones to 22.5, in ClimateService and on screen.
 */
package vn.torlavio.climate

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.ui.MainActivity

/** Demo mode fills the state, and controls change it through the Simulator. */
@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun demoFillsStateAndControlsChangeIt() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("demo", true))
        // This is checked right after launch with no wait, so demo mode must fill the connection,
        // live data and settings before launch returns.
        assertTrue(ClimateService.ac.value.connected && ClimateService.live.value.fresh &&
            ClimateService.settings.value.loaded)
        compose.onNodeWithContentDescription("Tăng nhiệt ghế lái").performClick()
        assertEquals(22.5f, ClimateService.ac.value.driver.temp)
        // SYNC is on in the demo, so the passenger side follows.
        assertEquals(22.5f, ClimateService.ac.value.passenger.temp)
        // The two "22.5" nodes are the driver and passenger readouts, and Host.await polls until
        // both are redrawn.
        assertTrue(Host.await { compose.onAllNodesWithText("22.5").fetchSemanticsNodes().size == 2 })
    }
}
