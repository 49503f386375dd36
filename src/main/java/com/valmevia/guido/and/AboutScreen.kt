/*
 * Builds the About screen as a padded, evenly spaced lazy list of sections, plus the update
 * buttons and a QR image for the download link. UpdateActions reads one AppUpdateState snapshot
 * and sends clicks to AppUpdateStore. The same state disables both buttons during a check or a
 * download.
 */
package com.valmevia.guido.and

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun AboutScreen(
    padding: PaddingValues,
    update: AppUpdateState,
    installId: String,
    onFeedback: () -> Unit
) {
    val context = LocalContext.current

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Each section is a separate lazy item, so they appear top to bottom in this order, with
        // 14dp between them.
        item { AboutHeader(installId, context) }
        item { UpdateStatus(update) }
        item { FeedbackButton(onFeedback) }
        item { SupportLinks(context) }
        item { Credits(context) }
    }
}

@Composable
fun UpdateActions(update: AppUpdateState) {
    val context = LocalContext.current
    // The install button appears only when an update is flagged and a download URL is non-null and
    // not blank. If either is missing, only the check button shows.
    if (update.updateAvailable && !update.downloadUrl.isNullOrBlank()) {
        // The click lambda is remembered and keyed on context and update, so it is rebuilt
        // whenever a new state snapshot arrives.
        Button(
            onClick = remember(context, update) {
                { AppUpdateStore.installUpdate(context, update.downloadUrl, update.latestVersion) }
            },
            enabled = !update.checking && !update.downloading
        ) {
            Text(if (update.downloading) "Downloading…" else "Install update")
        }
    }
    // Shares the disabled rule with the install button, so neither action can start while a check
    // or download is running.
    OutlinedButton(
        onClick = AppUpdateStore::checkForUpdates,
        enabled = !update.checking && !update.downloading
    ) {
        Text(if (update.checking) "Checking…" else "Check for updates")
    }
}

@Composable
private fun AboutCard(content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            content()
        }
    }
}

// Renders the download link as a black-on-white QR code bitmap.
private fun generateDownloadQr(): ImageBitmap {
    // Later steps size the bitmap from the matrix's own width and height, not from these requested
    // values.
    val width = 352
    val height = 352
    val matrix = QRCodeWriter().encode(
        "https://downloads.example/app/",
        BarcodeFormat.QR_CODE,
        width,
        height
    )
    // The matrix is flattened row by row: with width 352, index 705 gives x = 1 and y = 2.
    val pixels = IntArray(matrix.width * matrix.height)
    for (index in pixels.indices) {
        val x = index % matrix.width
        val y = index / matrix.width
        pixels[index] = if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE
    }
    val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    return bitmap.asImageBitmap()
}

@Composable
private fun AboutHeader(installId: String, context: Context) {
    val qr = remember { generateDownloadQr() }
    AboutCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Image(painterResource(R.drawable.guido_icon), null, Modifier.size(48.dp))
            Text(context.getString(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        }
        InfoRows(
            listOf(
                "Version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                "Build type" to BuildConfig.BUILD_TYPE,
                "Package" to BuildConfig.APPLICATION_ID,
                "Install ID" to installId,
            ),
        )
        Text("Download", style = MaterialTheme.typography.titleSmall)
        Text(BuildConfig.APP_DOWNLOAD_URL)
        Image(qr, "Download QR code", Modifier.size(176.dp))
        OutlinedButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, BuildConfig.APP_DOWNLOAD_URL)
            context.startActivity(Intent.createChooser(send, "Share download link"))
        }) { Text("Share download link") }
    }
}

@Composable
private fun UpdateStatus(update: AppUpdateState) {
    val context = LocalContext.current
    AboutCard {
        Text("Updates", style = MaterialTheme.typography.titleMedium)
        Text(update.status)
        InfoRows(
            listOf(
                "Current version" to update.currentVersion,
                "Latest version" to (update.latestVersion?.let { name -> update.latestCode?.let { "$name ($it)" } ?: name } ?: "—"),
            ),
        )
        update.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        UpdateActions(update)
        Text("What's new in ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleSmall)
        BuildConfig.APP_CHANGELOG_CURRENT.lines().filter { it.isNotBlank() }.forEach {
            Text("• " + it.removePrefix("- ").trim(), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = { openUrl(context, BuildConfig.APP_CHANGELOG_URL) }) { Text("Full changelog") }
    }
}

@Composable
private fun FeedbackButton(onFeedback: () -> Unit) {
    AboutCard {
        Text("Feedback", style = MaterialTheme.typography.titleMedium)
        Text("Tell us what works and what does not, with a screenshot if it helps.")
        Button(onClick = onFeedback) { Text("Send feedback") }
    }
}

@Composable
private fun SupportLinks(context: Context) {
    AboutCard {
        Text("Support", style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = { openUrl(context, BuildConfig.APP_GUIDO_PORTAL_URL) }) { Text("Guido portal") }
        TextButton(onClick = { openUrl(context, BuildConfig.APP_TOURS_URL) }) { Text("Tours on the portal") }
    }
}

@Composable
private fun Credits(context: Context) {
    AboutCard {
        Text("Credits", style = MaterialTheme.typography.titleMedium)
        Text("${context.getString(R.string.app_name)} is built with Kotlin, Jetpack Compose and Material 3. QR codes by ZXing.")
    }
}
