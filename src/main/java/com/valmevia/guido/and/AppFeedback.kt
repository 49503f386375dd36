/*
 * Holds the feedback sheet's state as Compose state and runs its actions: capturing the window or
 * reading a picked image as the attachment, saving it, sharing it with an optional note, and
 * sending it directly. Every action except capture goes through run, which sets busy and a
 * progress status, launches on the given scope and turns any non-cancellation failure into a fixed
 * message. While busy is set, a second action is ignored. Changing the message or attachment
 * regenerates requestId and clears consent, so send only proceeds once the user agrees to the
 * current content.
 *
 * Shows an in-app feedback dialog and provides helpers to prepare and upload a report.
 * FeedbackDialog reads and writes state on an AppFeedback instance, renders nothing while that
 * object is not visible, and passes picked, saved, shared and removed screenshots to its methods.
 * readImage decodes a content URI into a Bitmap, shrunk by powers of two; encodeImage turns a
 * Bitmap into JPEG bytes; submitFeedback sends the note and optional image as JSON. Uploading
 * takes two requests in a fixed order: an OPTIONS probe that must confirm the protocol version,
 * then a POST whose JSON reply supplies the report id.
 */
package com.valmevia.guido.and

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import android.view.Window
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    // Editing the message starts a new request, which needs consent again.
    var message: String
        get() = draft
        set(value) {
            draft = value
            consent = false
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
            val scale = minOf(1f, MAX_IMAGE_DIMENSION.toFloat() / maxOf(view.width, view.height))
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

/**
 * Upper bound on note length; onValueChange truncates with take, so a longer paste keeps only its
 * first 4000 characters.
 */
private const val MAX_MESSAGE_LENGTH = 4_000
/**
 * Longest side, in pixels, that readImage aims for when choosing a sample size.
 */
private const val MAX_IMAGE_DIMENSION = 2_048

/**
 * Built once when the file's class loads, and shared by the dialog's Device row and the JSON
 * "device" field.
 */
private val device =
    "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

/**
 * MIME type given to the CreateDocument contract, so the document picker creates a JPEG file.
 */
private const val IMAGE_MIME_TYPE = "image/jpeg"

/**
 * Draws a camera outline on a Canvas rather than using an icon asset, so the semantics modifier
 * supplies the accessibility label.
 */
@Composable
fun ScreenshotButton(onClick: () -> Unit, color: Color, enabled: Boolean = true) =
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = "Take screenshot" },
    ) {
        // All coordinates are fractions of the canvas size, so the icon scales with the 24dp box;
        // the body spans 8–92% of the width and 25–88% of the height.
        Canvas(Modifier.size(24.dp)) {
            val stroke = 1.8.dp.toPx()
            drawRoundRect(
                color,
                topLeft = Offset(size.width * 0.08f, size.height * 0.25f),
                size = Size(size.width * 0.84f, size.height * 0.63f),
                cornerRadius = CornerRadius(stroke),
                style = Stroke(stroke),
            )
            // A short bar at 12% height, above the body, forms the camera's top.
            drawLine(
                color,
                Offset(size.width * 0.35f, size.height * 0.12f),
                Offset(size.width * 0.65f, size.height * 0.12f),
                stroke,
            )
            // The lens has a radius of 16% of the width and is centred at 57% height, inside the
            // body.
            drawCircle(
                color,
                radius = size.width * 0.16f,
                center = Offset(size.width * 0.5f, size.height * 0.57f),
                style = Stroke(stroke),
            )
        }
    }

@Composable
fun FeedbackDialog(feedback: AppFeedback) {
    val context = LocalContext.current
    // Both launchers are created before the visibility check, so they are registered on every
    // composition even while the dialog is hidden. A cancelled picker returns null, and that
    // result is ignored.
    val pickScreenshot = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) feedback.attach(uri)
    }
    // destination is the URI the user picked to write to, or null if they cancelled.
    val saveScreenshot = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(IMAGE_MIME_TYPE),
    ) { destination ->
        if (destination != null) feedback.save(destination)
    }
    if (!feedback.visible) return
    // Dismissing from outside calls close even while busy, unlike the Close button, which is
    // disabled during work.
    AlertDialog(
        onDismissRequest = feedback::close,
        confirmButton = {
            Button(
                onClick = feedback::send,
                enabled = !feedback.busy && feedback.consent && feedback.message.isNotBlank(),
            ) { Text("Send") }
        },
        dismissButton = {
            TextButton(onClick = feedback::close, enabled = !feedback.busy) { Text("Close") }
        },
        title = { Text("Send feedback") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Without a screenshot, only picking is offered; saving, sharing and removing all
                // need an image.
                if (feedback.screenshot == null) {
                    TextButton(onClick = { pickScreenshot.launch("image/*") }, enabled = !feedback.busy) {
                        Text("Case screenshot")
                    }
                } else {
                    // screenshot is a property of another object, so no smart cast applies after
                    // the null check and !! is used.
                    Image(
                        feedback.screenshot!!.asImageBitmap(),
                        "Screenshot preview",
                        Modifier.fillMaxWidth().heightIn(max = 200.dp),
                    )
                    TextButton(
                        onClick = { saveScreenshot.launch("Guido-screenshot.jpg") },
                        enabled = !feedback.busy,
                    ) { Text("Save for later") }
                    TextButton(
                        onClick = { feedback.share(includeNote = false) { context.startActivity(it) } },
                        enabled = !feedback.busy,
                    ) { Text("Share") }
                    TextButton(onClick = feedback::removeScreenshot, enabled = !feedback.busy) {
                        Text("Remove screenshot")
                    }
                }
                OutlinedTextField(
                    value = feedback.message,
                    onValueChange = { feedback.message = it.take(MAX_MESSAGE_LENGTH) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !feedback.busy,
                    minLines = 2,
                    maxLines = 4,
                    label = { Text("Message") },
                )
                Text(
                    "Direct feedback goes to Guido support at feedback.example. Review your note and screenshot for personal information.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // These values match what submitFeedback puts in the version, build, device and
                // install_id fields.
                InfoRows(
                    listOf(
                        "App version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                        "Device" to device,
                        "Install ID" to feedback.installId,
                    ),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(feedback.consent, { feedback.consent = it }, enabled = !feedback.busy)
                    Text("I agree to send this report.", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(
                    onClick = { feedback.share(includeNote = true) { context.startActivity(it) } },
                    enabled = !feedback.busy &&
                        (feedback.message.isNotBlank() || feedback.screenshot != null),
                ) { Text("Save or share with APK and logs") }
                if (feedback.status.isNotBlank()) Text(feedback.status)
            }
        },
    )
}

/**
 * Decodes in two passes: first only the dimensions, then the pixels at a reduced sample size.
 */
internal fun readImage(resolver: ContentResolver, uri: Uri): Bitmap {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; if the stream
    // can't be opened, nothing is decoded and the check below fails.
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val largestDimension = maxOf(bounds.outWidth, bounds.outHeight)
    check(largestDimension > 0)
    val options = BitmapFactory.Options().apply {
        inSampleSize = 1
        // Doubles until the integer-divided size fits; for a 5000px side: 5000→2500→1250, giving
        // inSampleSize 4 and about 1250px.
        while (largestDimension / inSampleSize > MAX_IMAGE_DIMENSION) inSampleSize *= 2
    }
    // A new stream is opened because the first was consumed; a null stream or a failed decode
    // throws IllegalStateException with "Image unavailable".
    return checkNotNull(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }) {
        "Image unavailable"
    }
}

/**
 * JPEG at quality 90; if compress returns false, check throws instead of returning empty bytes.
 */
internal fun encodeImage(image: Bitmap): ByteArray = ByteArrayOutputStream().use { bytes ->
    check(image.compress(Bitmap.CompressFormat.JPEG, 90, bytes))
    bytes.toByteArray()
}

/**
 * Returns the server's report id, or null when the probe rejects the protocol; network errors,
 * non-2xx replies and malformed JSON throw.
 */
internal fun submitFeedback(note: String, image: Bitmap?, installId: String, requestId: String): String? {
    val url = URL("https://feedback.example/Guido/feedback-submit.php")
    // Only upload when the endpoint answers the probe with the expected protocol version.
    val probe = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "OPTIONS"
        connectTimeout = 10_000
        readTimeout = 10_000
        // With redirects off, a redirect code is not 204, so a redirected probe counts as
        // unsupported.
        instanceFollowRedirects = false
    }
    // The finally block disconnects even when reading the response throws; the exception still
    // propagates.
    val supported = try {
        probe.responseCode == HttpURLConnection.HTTP_NO_CONTENT &&
            probe.getHeaderField("X-Guido-Feedback-Protocol") == "2"
    } finally {
        probe.disconnect()
    }
    if (!supported) return null

    val body = JSONObject()
    body.put("request_id", requestId)
    body.put("app", "Guido")
    body.put("source", "in_app_feedback")
    body.put("message", note)
    body.put("install_id", installId)
    body.put("version", BuildConfig.VERSION_NAME)
    body.put("build", BuildConfig.VERSION_CODE.toString())
    body.put("package_name", BuildConfig.APPLICATION_ID)
    body.put("device", device)
    // Screenshot fields are added only when an image is given.
    image?.let {
        body.put("screenshot_name", "guido-screenshot.jpg")
        body.put("screenshot_mime", "image/jpeg")
        // NO_WRAP keeps the base64 text on a single line, without newline characters.
        body.put("screenshot_base64", Base64.encodeToString(encodeImage(it), Base64.NO_WRAP))
    }
    // The payload is serialized before connecting so its exact length can set fixed-length
    // streaming mode.
    val payload = body.toString().toByteArray(Charsets.UTF_8)
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 25_000
        instanceFollowRedirects = false
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setFixedLengthStreamingMode(payload.size)
    }
    try {
        connection.outputStream.use { it.write(payload) }
        // A non-2xx status throws here, and finally still closes the connection.
        check(connection.responseCode in 200..299)
        val response = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        // optBoolean yields false when "success" is missing, and getString throws JSONException
        // when "id" is absent.
        check(response.optBoolean("success"))
        return response.getString("id")
    } finally {
        connection.disconnect()
    }
}

/**
 * Label and value pairs, one row each, as the feedback form and About show them.
 */
@Composable
internal fun InfoRows(rows: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        rows.forEach { (label, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(label, style = MaterialTheme.typography.bodySmall)
                Text(value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
