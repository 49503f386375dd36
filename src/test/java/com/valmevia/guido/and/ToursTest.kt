package com.valmevia.guido.and

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToursTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun pickATourPayOnTheWebAndKeepTheSelection() {
        rule.onNodeWithText("Go to Tours").performClick()
        rule.onNodeWithText("Lake Bled circuit").performClick()
        rule.onNodeWithText("• 360 video").assertExists()
        rule.onNodeWithText("Pay €15.00 on the web").performClick()
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://portal.example/pay/?type=tour&tour=lake-bled-circuit", intent.dataString)
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("Tours").performClick()
        rule.onNodeWithText("• 360 video").assertExists()
        rule.onNodeWithText("Back to tours").performClick()
        rule.onNodeWithText("Paid tours").assertExists()
        rule.onNodeWithText("Soča valley").assertExists()
    }
}
