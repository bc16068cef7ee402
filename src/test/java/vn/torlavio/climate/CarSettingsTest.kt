package vn.torlavio.climate

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** J5 car settings, from the settings screen. */
@RunWith(RobolectricTestRunner::class)
class CarSettingsTest {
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

    @Test fun carSettingSendsItsCommandAndMegaFrameRedrawsIt() {
        val mega = openSettings()
        assertTrue(ClimateService.car.value.horn)
        compose.toggleOf("Còi khi khoá").performClick()
        waitFor { !ClimateService.car.value.horn }
        assertEquals("#1,horn_off&", mega.received.last())
        assertEquals(0, mega.car[5])
    }
}
