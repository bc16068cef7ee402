package vn.torlavio.climate

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlin.math.abs
import org.junit.Assert.assertTrue
import vn.torlavio.climate.service.ClimateService
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** Plugs in the Mega (and the other stand-ins), waits for the link, then opens the app on [screen]. */
fun openApp(screen: String): Pair<Mega, ActivityScenario<MainActivity>> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val mega = Host.attach(app)!!
    assertTrue(Host.await { ClimateService.ac.value.connected })
    return mega to ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("screen", screen))
}

/** Runs the app until [cond] holds; fails after [ms]. */
fun ComposeTestRule.waitFor(ms: Long = 5000, cond: () -> Boolean) = assertTrue(Host.await(ms) { waitForIdle(); cond() })

/** Whether some text on screen holds [text]. */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Scrolls the node with exactly [text] into view and clicks it. */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** The switch on the same row as [label] (rows of label + switch have no node of their own). */
fun ComposeTestRule.toggleOf(label: String): SemanticsNodeInteraction {
    val y = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
    val i = onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 12 }
    return onAllNodes(isToggleable())[i]
}
