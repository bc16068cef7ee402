/*
 * Opens MainActivity on a given screen through openApp and checks navigation and the settings
 * screens against the Mega stub. The car view must show live speed and poll "$L" only while it is
 * open. Back goes first to the screen listing "Chẩn đoán" and then to the climate controls. A
 * car-setting toggle must send its command, a Mega-setting write must land in both the stub and
 * ClimateService, and a wrong PIN must keep tech mode locked.
 */
package vn.torlavio.climate

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.TechMode
import vn.torlavio.climate.stubs.Host

/** The screen extra and Back, car settings, the car view's live data, the Mega settings and their lock. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = Host.detach()

    @Test fun carViewPollsLiveDataWhileOpenAndBackLeadsHome() {
        val (mega, sc) = openApp("CAR")
        mega.speed = 57
        compose.waitFor { compose.shows("57") && compose.shows("đang nhận dữ liệu xe") }
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor { compose.shows("Chẩn đoán") }
        // Counting "$L" polls on leaving and again 1.5 s later shows that polling stopped when the
        // car view closed.
        val polls = mega.received.count { it == "\$L" }
        Host.await(1500) { false }
        assertEquals(polls, mega.received.count { it == "\$L" })
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitFor { compose.shows("SYNC") }
        compose.onNodeWithContentDescription("A/C").assertExists()
    }

    @Test fun carSettingSendsItsCommandAndMegaFrameRedrawsIt() {
        val (mega, _) = openApp("SETTINGS")
        compose.waitFor { ClimateService.car.value.horn }
        compose.toggleOf("Còi khi khoá").performClick()
        compose.waitFor { !ClimateService.car.value.horn }
        assertEquals("#1,horn_off&", mega.received.last())
        // mega.car[5] at 0 shows that the stub applied the horn command.
        assertEquals(0, mega.car[5])
    }

    @Test fun megaSettingsWriteLandsAndWrongPinStaysLocked() {
        val (mega, _) = openApp("MEGA")
        val label = "Gửi trạng thái cửa lên màn"
        compose.waitFor { compose.shows(label) }
        assertEquals(1, mega.settings[5])
        compose.toggleOf(label).performClick()
        // The write must reach the stub's byte 5 and come back into ClimateService.settings as 0.
        compose.waitFor { mega.settings[5] == 0 && ClimateService.settings.value.get(5) == 0 }

        compose.click("Mở khoá")
        compose.onNode(hasSetTextAction()).performTextInput("12345678")
        compose.onNodeWithText("Mở").performClick()
        compose.waitFor { compose.shows("Sai mật khẩu") }
        // After "Sai mật khẩu", TechMode stays locked and the option "Đảo chiều vạch lùi" stays
        // hidden.
        assertFalse(TechMode.unlocked.value)
        assertFalse(compose.shows("Đảo chiều vạch lùi"))
    }
}
