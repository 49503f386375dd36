/*
 * Launches the main activity and checks the top bar, then clicks each tab in turn, confirming it
 * becomes selected and shows a text found only on its screen. Routes comes last, so the loop also
 * proves that going back to the start tab works.
 */
package com.valmevia.guido.and

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTopBarAndSwitchesEveryTab() {
        rule.onNodeWithText("Guido").assertExists()
        rule.onNodeWithContentDescription("Take screenshot").assertExists()
        // Routes is the start tab, so its button is there before any click.
        rule.onNodeWithText("Open fullscreen").assertExists()
        val shown = mapOf(
            "Tours" to "Paid tours",
            "Media" to "Offline first is on: Routes plays kept copies.",
            "Settings" to "Keep screen awake",
            "About" to "Install ID",
            "Routes" to "Open fullscreen",
        )
        for ((tab, text) in shown) {
            rule.onNodeWithText(tab).performClick()
            rule.onNodeWithText(tab).assertIsSelected()
            // The unmerged tree is searched so a text inside a merged node is still found.
            rule.onNodeWithText(text, useUnmergedTree = true).assertExists()
        }
    }
}
