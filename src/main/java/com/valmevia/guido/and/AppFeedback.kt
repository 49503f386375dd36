/*
 * Holds the feedback sheet's state as Compose state and runs its actions: capturing the window or
 * reading a picked image as the attachment, saving it, sharing it with an optional note, and
 * sending it directly. Every action except capture goes through run, which sets busy and a
 * progress status, launches on the given scope and turns any non-cancellation failure into a fixed
 * message. While busy is set, a second action is ignored. Changing the message or attachment
 * regenerates requestId and clears consent, so send only proceeds once the user agrees to the
 * current content.
 */
package com.valmevia.guido.and

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppFeedback(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Read once at construction; on first use the last 12 characters of a random UUID are stored
     * with apply, so later instances reuse the same id.
     */
    val installId =
        context.getSharedPreferences("guido_install", Context.MODE_PRIVATE).let { prefs ->
            prefs.getString("install_id", null)
                ?: UUID.randomUUID().toString().takeLast(12).also {
                    prefs.edit().putString("install_id", it).apply()
                }
        }

    var visible by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    private var draft by mutableStateOf("")
    // Editing the message starts a new request.
    var message: String
        get() = draft
        set(value) {
            draft = value
            requestId = UUID.randomUUID().toString()
        }
    var consent by mutableStateOf(false)
    /**
     * Kept across failed sends, so retrying unchanged content passes the same id to
     * submitFeedback.
     */
    private var requestId = UUID.randomUUID().toString()
    var screenshot by mutableStateOf<Bitmap?>(null)
        private set
    var status by mutableStateOf("")
        private set

    fun open() {
        // Consent is reset only when the sheet is newly shown; calling open on a visible sheet
        // keeps the current choice.
        if (!visible) consent = false
        visible = true
    }

    fun close() {
        // Ignored while busy so the sheet stays up until the running action reports its status.
        if (!busy) visible = false
    }

    fun capture(window: Window) {
        // Capture does not use run, so it sets and clears busy itself.
        if (busy) return
        val view = window.decorView
        busy = true
        status = ""
        try {
            // Caps the longest side at 2048 pixels, for example 1080×2400 gives scale about 0.853
            // and a 921×2048 bitmap; a zero-sized view gives scale 1 and a 1×1 bitmap.
            val scale = minOf(1f, 2048f / maxOf(view.width, view.height))
            val bitmap =
                Bitmap.createBitmap(
                    (view.width * scale).toInt().coerceAtLeast(1),
                    (view.height * scale).toInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
            )
            // The request returns before the copy finishes, so busy is cleared in the callback,
            // which runs on the main looper.
            PixelCopy.request(
                window,
                bitmap,
                { result ->
                    busy = false
                    if (result == PixelCopy.SUCCESS) {
                        setAttachment(bitmap)
                    } else {
                        // The unused bitmap is recycled because it is never stored as the
                        // attachment.
                        bitmap.recycle()
                        status = "Could not capture this screen. You can attach an image instead."
                    }
                    // The sheet opens after both success and failure so the attachment or error is
                    // shown.
                    open()
                },
                Handler(Looper.getMainLooper()),
            )
        } catch (_: IllegalArgumentException) {
            busy = false
            status = "Could not capture this screen. You can attach an image instead."
            open()
        }
    }

    fun attach(uri: Uri) {
        run("Reading image…", "Could not open the selected image.") {
            // Decoding runs on IO; the state updates after it run back on the scope's dispatcher.
            val bitmap = withContext(Dispatchers.IO) { readImage(context.contentResolver, uri) }
            setAttachment(bitmap)
            status = ""
        }
    }

    fun removeScreenshot() {
        setAttachment(null)
        status = ""
    }

    private fun setAttachment(bitmap: Bitmap?) {
        screenshot = bitmap
        consent = false
        requestId = UUID.randomUUID().toString()
    }

    fun save(uri: Uri) {
        val bitmap = screenshot ?: return
        run("Saving screenshot…", "Could not save the screenshot.") {
            withContext(Dispatchers.IO) {
                // A null stream is raised as an error so run reports the failure message.
                context.contentResolver.openOutputStream(uri)
                    ?.use { output -> output.write(encodeImage(bitmap)) }
                    ?: error("No output stream")
            }
            status = "Screenshot saved."
        }
    }

    fun share(includeNote: Boolean, launch: (Intent) -> Unit) {
        val bitmap = screenshot
        // The note is used only when requested and non-blank after trimming; with neither note nor
        // image there is nothing to share.
        val note = message.trim().takeIf { includeNote && it.isNotEmpty() }
        if (bitmap == null && note == null) return
        run("Preparing to share…", "Could not open the share sheet.") {
            val uri =
                bitmap?.let {
                    withContext(Dispatchers.IO) {
                        val directory = File(context.cacheDir, "screenshots").apply { mkdirs() }
                        // Delete cached screenshots older than a day.
                        val staleBefore = System.currentTimeMillis() - 24 * 60 * 60 * 1000
                        directory
                            .listFiles()
                            ?.filter { it.lastModified() < staleBefore }
                            ?.forEach { it.delete() }
                        // Each share writes a new uniquely named file, so earlier files stay until
                        // the day-old cleanup removes them.
                        val file = File.createTempFile("Guido-", ".jpg", directory)
                        file.writeBytes(encodeImage(it))
                        // The authority must match the FileProvider declared for the app, or this
                        // call throws and run shows the failure.
                        FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            file,
                        )
                    }
                }
            launch(
                Intent(Intent.ACTION_SEND)
                    .apply {
                        type = if (uri != null) "image/jpeg" else "text/plain"
                        note?.let { putExtra(Intent.EXTRA_TEXT, it) }
                        uri?.let {
                            putExtra(Intent.EXTRA_STREAM, it)
                            // The clip data together with the read grant lets the receiving app
                            // open the content URI.
                            clipData = ClipData.newUri(context.contentResolver, "Guido screenshot", it)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    }
                    .let {
                        Intent.createChooser(it, if (includeNote) "Share feedback" else "Share screenshot")
                    },
            )
            status = ""
        }
    }

    fun send() {
        val details = message.trim()
        // Returns silently without a non-blank message and consent.
        if (details.isEmpty() || !consent) return
        val bitmap = screenshot
        // Captured before launching so edits made during the send do not change this request.
        val currentRequestId = requestId
        run("Sending feedback…", "Could not send feedback. Retry or use Share feedback.") {
            val reference =
                withContext(Dispatchers.IO) {
                    submitFeedback(details, bitmap, installId, currentRequestId)
                }
            // A null reference means direct sending is unavailable rather than failed, so the
            // message and attachment are kept.
            if (reference != null) {
                message = ""
                setAttachment(null)
                status = "Feedback sent. Reference $reference."
            } else {
                status = "Direct feedback is unavailable right now. Use Share feedback."
            }
        }
    }

    private fun run(
        progress: String,
        failure: String,
        action: suspend () -> Unit,
    ) {
        // A second action started while one is running is dropped.
        if (busy) return
        busy = true
        status = progress
        scope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope's cancellation propagates; finally still
                // clears busy.
                throw error
            } catch (_: Exception) {
                status = failure
            } finally {
                busy = false
            }
        }
    }
}
