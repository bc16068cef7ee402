package vn.torlavio.climate

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import kotlin.math.abs

/** The switch on the same row as [label] (rows of label + switch have no node of their own). */
fun ComposeTestRule.toggleOf(label: String): SemanticsNodeInteraction {
    val y = onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
    val i = onAllNodes(isToggleable()).fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 12 }
    return onAllNodes(isToggleable())[i]
}
