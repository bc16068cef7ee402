package vn.torlavio.climate

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.settings.TechMode
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** J1 screen extra and Back, J6 the car view's live data, J7 the Mega settings and their lock. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = Host.detach()

    private fun open(screen: String): Pair<Mega, ActivityScenario<MainActivity>> {
        val mega = Host.attach(app)!!
        assertTrue(Host.await { ClimateService.ac.value.connected })
        return mega to ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("screen", screen))
    }

    private fun waitFor(cond: () -> Boolean) = assertTrue(Host.await { compose.waitForIdle(); cond() })
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun carViewPollsLiveDataWhileOpenAndBackLeadsHome() {
        val (mega, sc) = open("CAR")
        mega.speed = 57
        waitFor { shown("57") && shown("đang nhận dữ liệu xe") }
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { shown("Cài đặt") }
        val polls = mega.received.count { it == "\$L" }
        Host.await(1500) { false }
        assertEquals(polls, mega.received.count { it == "\$L" })
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { compose.onAllNodesWithText("SYNC").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("A/C").assertExists()
    }

    @Test fun megaSettingsWriteLandsAndWrongPinStaysLocked() {
        val (mega, _) = open("MEGA")
        val label = "Gửi trạng thái cửa lên màn"
        waitFor { shown(label) }
        assertEquals(1, mega.settings[5])
        compose.toggleOf(label).performClick()
        waitFor { mega.settings[5] == 0 && ClimateService.settings.value.get(5) == 0 }

        compose.onNodeWithText("Mở khoá").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("12345678")
        compose.onNodeWithText("Mở").performClick()
        waitFor { shown("Sai mật khẩu") }
        assertFalse(TechMode.unlocked.value)
        assertFalse(shown("Đảo chiều vạch lùi"))
        // Behind the lock the service does not write advanced items either.
        ClimateService.writeSetting(app, 14, 1)
        Host.await(500) { false }
        assertEquals(0, mega.settings[14])
        assertFalse(mega.received.any { it.startsWith("\$W,14") })
    }
}
