/*
 * Checks keeping a guide's video on the device: a download from the Media tab, Routes then playing
 * the kept file instead of the stream, Delete removing it, and a download that fails leaving no
 * file behind.
 */
package com.valmevia.guido.and

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun server() = awaitStubServer()


    @Test
    fun downloadKeepsTheVideoForRoutesAndDeleteRemovesIt() {
        rule.onNodeWithText("Media").performClick()
        // The first Download button belongs to guide 0, the same guide Routes shows by default.
        rule.onAllNodesWithText("Download").onFirst().performClick()
        rule.waitForText("Downloaded.")
        rule.onNodeWithText("Kept on this device (4 KB)").assertExists()
        val guide = TestGuides.all(rule.activity)[0]
        val kept = keptVideo(rule.activity, guide)!!
        // With offline first on, Routes plays the kept copy.
        rule.onNodeWithText("Routes").performClick()
        rule.onNodeWithText("Play").assertExists()
        // The player is a classic View inside AndroidView, so it is found in the view tree;
        // sourceUrl is private and read by reflection to see what Routes passed to setSource.
        val player = rule.activity.window.decorView.allViews().filterIsInstance<CoverPanVideoView>().single()
        val source = CoverPanVideoView::class.java.getDeclaredField("sourceUrl").apply { isAccessible = true }.get(player)
        assertEquals("file://" + kept.path, source)
        rule.onNodeWithText("Media").performClick()
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        rule.onNodeWithText("Deleted.").assertExists()
        assertNull(keptVideo(rule.activity, guide))
    }

    @Test
    fun aFileMissingOnTheServerFailsAndKeepsNothing() {
        val guide = TestGuides.all(rule.activity)[0].copy(
            videoFile = "missing.mp4",
            videoUrl = "https://updates.example/Guido/media/missing.mp4",
        )
        // A non-success response makes downloadVideo throw with the HTTP status as its message.
        val error = assertThrows(IllegalStateException::class.java) { downloadVideo(rule.activity, guide) }
        assertEquals("HTTP 404", error.message)
        assertNull(keptVideo(rule.activity, guide))
        // The folder a kept file would go into must be empty afterwards, so no partial file is
        // left either.
        assertEquals(emptyList<String>(), keptVideoFile(rule.activity, guide).parentFile!!.list()!!.toList())
    }
}
