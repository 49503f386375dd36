/*
 * Exercises feedback from the About tab through picking an image, sharing and sending, then tests
 * AppFeedback's rules on their own. Those rules are: consent cleared by any edit or attachment, a
 * send refused without both a note and consent, a failed send keeping the note, a retried request
 * getting the same reference, a failed capture opening the form with a message, and large images
 * read at reduced size. The class runs at a small fixed screen size so that Compose can reach
 * idle.
 */
package com.valmevia.guido.and

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A JPEG file of the given size, as a picked image would be. */
fun jpeg(folder: TemporaryFolder, width: Int, height: Int): Uri =
    Uri.fromFile(File(folder.root, "picked-${width}x$height.jpg").also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) })

// At Robolectric's default width: at phone widths the open form never lets Compose idle under
// Robolectric's text measuring.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class FeedbackTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // Gives each test a fresh folder for its generated images; JUnit deletes it afterwards.
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun server() {
        // Sent reports go to this server, which stores them where the first test reads them back.
        awaitStubServer()
        clearFileProviderRoots()
    }

    @Test
    fun sendANoteWithAPickedImageFromAbout() {
        rule.onNodeWithText("About").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Send feedback"))
        rule.onNodeWithText("Send feedback").performClick()
        // Set without focus: a focused field in a dialog never lets Compose idle under Robolectric.
        rule.onNodeWithText("Message").performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString("The castle cue comes too early.")) }
        // Case screenshot opens a picker; Robolectric records the GET_CONTENT intent, and the test
        // answers it with a generated 64 by 48 JPEG as if the user had chosen it.
        rule.onNodeWithText("Case screenshot").performClick()
        val shadowActivity = shadowOf(rule.activity)
        val pick = shadowActivity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowActivity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(jpeg(folder, 64, 48)))
        // The picked image loads in the background, and Remove screenshot appears once it is
        // attached.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Remove screenshot").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Share").performClick()
        var chooser: Intent? = null
        // Other activities may be recorded too; only a chooser is taken, and once found it is kept
        // through later rounds of the loop.
        idleUntil {
            chooser = chooser ?: shadowOf(rule.activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        val share = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", share.type)
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
            .startsWith("content://com.valmevia.guido.and.fileprovider/screenshots/Guido-"))
        // There must be exactly one toggleable node, and turning it on gives the consent the send
        // needs.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Send").performClick()
        // The send runs in the background over the network, so this waits up to 15 seconds.
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("Feedback sent. Reference", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        val receipt = rule.onNodeWithText("Feedback sent. Reference", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        // The receipt's reference names the folder the server stored the report in: "Feedback
        // sent. Reference X." leads to target/stubs/feedback/X.
        val stored = File("target/stubs/feedback", receipt.removePrefix("Feedback sent. Reference ").removeSuffix("."))
        assertTrue(File(stored, "report.json").readText().contains("The castle cue comes too early."))
        assertTrue(File(stored, "screenshot.jpg").length() > 0)
        rule.onNodeWithText("Case screenshot").assertExists()
    }

    private val context get() = rule.activity

    // Runs until busy turns false, meaning the feedback object's background work has ended.
    private fun AppFeedback.settle() = idleUntil { !busy }

    @Test
    fun consentIsResetOnEditAndOnAttach() {
        // Built directly on a main-thread scope, with no screen, so its rules can be tested alone.
        val feedback = AppFeedback(context, CoroutineScope(Dispatchers.Main))
        feedback.consent = true
        // Editing the message withdraws consent given before the edit.
        feedback.message = "Edited"
        assertFalse(feedback.consent)
        feedback.consent = true
        // Attaching also clears consent, but only after the image has loaded, hence the settle
        // before the check.
        feedback.attach(jpeg(folder, 32, 32))
        feedback.settle()
        assertFalse(feedback.consent)
    }

    @Test
    fun sendIsRefusedWithoutANoteOrConsentAndReportsAFailingServer() {
        // A blank install id is a request the server refuses.
        context.getSharedPreferences("guido_install", Context.MODE_PRIVATE).edit().putString("install_id", "").commit()
        val feedback = AppFeedback(context, CoroutineScope(Dispatchers.Main))
        feedback.consent = true
        // With consent but no note, send does nothing and status stays empty.
        feedback.send()
        assertEquals("", feedback.status)
        feedback.message = "A note"
        // Setting the note cleared the earlier consent, so this send is refused as well.
        feedback.send()
        assertEquals("", feedback.status)
        feedback.consent = true
        feedback.send()
        feedback.settle()
        // A server failure keeps the message, so a retry needs no retyping.
        assertEquals("Could not send feedback. Retry or use Share feedback.", feedback.status)
        assertEquals("A note", feedback.message)
    }

    @Test
    fun aRetryWithTheSameRequestGetsTheSameReference() {
        // Arguments are message, no image, install id and request id; the same request id gets the
        // same reference back, and a new one gets a different reference.
        val first = submitFeedback("Retry me", null, "install-1", "request-retry-1")
        assertEquals(first, submitFeedback("Retry me", null, "install-1", "request-retry-1"))
        assertFalse(first == submitFeedback("Retry me", null, "install-1", "request-retry-2"))
    }

    @Test
    fun aCaptureThatFailsKeepsNoImageAndOpensTheFormWithItsMessage() {
        val feedback = AppFeedback(context, CoroutineScope(Dispatchers.Main))
        // A window that was never laid out has nothing to copy.
        feedback.capture(Dialog(context).window!!)
        feedback.settle()
        assertEquals("Could not capture this screen. You can attach an image instead.", feedback.status)
        assertTrue(feedback.visible)
        assertEquals(null, feedback.screenshot)
    }

    @Test
    fun readImageSamplesLargeImagesDownByPowersOfTwo() {
        // The width halves until it fits: 5000 becomes 2500, still too wide, then 1250, while 2048
        // is already within the limit and is read whole.
        assertEquals(1250, readImage(context.contentResolver, jpeg(folder, 5000, 100)).width)
        assertEquals(2048, readImage(context.contentResolver, jpeg(folder, 2048, 10)).width)
    }
}
