/*
 * Shows an in-app feedback dialog and provides helpers to prepare and upload a report.
 * FeedbackDialog reads and writes state on an AppFeedback instance, renders nothing while that
 * object is not visible, and passes picked, saved, shared and removed screenshots to its methods.
 * readImage decodes a content URI into a Bitmap, shrunk by powers of two; encodeImage turns a
 * Bitmap into JPEG bytes; submitFeedback sends the note and optional image as JSON. Uploading
 * takes two requests in a fixed order: an OPTIONS probe that must confirm the protocol version,
 * then a POST whose JSON reply supplies the report id.
 */
package com.valmevia.guido.and

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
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
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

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
                        onClick = { feedback.share(includeApkLogs = false) { context.startActivity(it) } },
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
                        "App version" to "0.2.13 (18)",
                        "Device" to device,
                        "Install ID" to feedback.installId,
                    ),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(feedback.consent, { feedback.consent = it }, enabled = !feedback.busy)
                    Text("I agree to send this report.", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(
                    onClick = { feedback.share(includeApkLogs = true) { context.startActivity(it) } },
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
    body.put("version", "0.2.13")
    body.put("build", "18")
    body.put("package_name", "com.valmevia.guido.and")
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
