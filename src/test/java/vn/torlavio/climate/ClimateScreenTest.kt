/*
 * Drives MainActivity against the Mega stub attached through Host, and asserts both what the stub
 * receives and what the screen draws back. connect attaches the stub and waits until
 * ClimateService reports a connection. The banner test instead seeds LuxServer with a release and
 * recreates the activity so that an update check runs.
 */
package vn.torlavio.climate

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.net.UpdateCheck
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.LuxServer
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** Climate controls and the update banner, on the running app. */
@RunWith(RobolectricTestRunner::class)
class ClimateScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    private fun connect(): Mega {
        // The !! fails the test at once if Host.attach gives no Mega.
        val mega = Host.attach(app)!!
        // Host.await returns whether the condition came true in time, so a link that never
        // connects fails here and not in a later wait.
        assertTrue(Host.await { ClimateService.ac.value.connected })
        return mega
    }


    @Test fun tempUpReachesMegaAndItsFrameRedrawsTemperature() {
        val mega = connect()
        // Power goes on first, and the test waits for ClimateService to report it before it
        // presses temperature or ION.
        compose.onNodeWithContentDescription("Nguồn").performClick()
        compose.waitFor { ClimateService.ac.value.power }
        compose.onNodeWithContentDescription("Tăng nhiệt ghế lái").performClick()
        // Waiting for "22.5" on screen, and not only for the sent command, checks that the frame
        // coming back redraws the value.
        compose.waitFor { compose.shows("22.5") }
        assertTrue("#0,d_temp_up&" in mega.received)
    }

    @Test fun ionOnShowsBubblesFromTheVents() {
        connect()
        compose.onNodeWithContentDescription("Nguồn").performClick()
        compose.waitFor { ClimateService.ac.value.power }
        // The "ion_bubbles" tag counts zero before ION and one after, so the bubbles appear only
        // with ion on.
        compose.onAllNodesWithTag("ion_bubbles").assertCountEquals(0)
        compose.onNodeWithContentDescription("ION").performClick()
        compose.waitFor { ClimateService.ac.value.ion }
        compose.waitForIdle()
        compose.onAllNodesWithTag("ion_bubbles").assertCountEquals(1)
    }

    @Test fun newerReleaseShowsBannerAndSkipKeepsItHidden() {
        LuxServer.release = LuxServer.Release("9.9", "Sửa lỗi quạt", ByteArray(10))
        Host.attach(app)
        // Recreating the activity triggers the update check that finds release 9.9.
        compose.activityRule.scenario.recreate()
        compose.waitFor { compose.shows("Có bản app mới 9.9") }
        compose.onNodeWithText("Bỏ qua").performClick()
        compose.waitFor { UpdateCheck.available.value == null }
        // The next automatic check, with the six hours passed, does not bring it back.
        app.getSharedPreferences("lux_update", 0).edit().remove("last").commit()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        // A condition that never holds makes Host.await simply wait 1500 ms, which gives the
        // recreated activity time to check before absence is asserted.
        Host.await(1500) { false }
        compose.onAllNodesWithText("Có bản app mới 9.9").assertCountEquals(0)
    }
}
