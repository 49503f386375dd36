/*
 * The Media tab: the guides' videos, each downloadable into the app's own storage for offline
 * use and deletable again. With offline first on, the Routes tab plays a kept copy.
 */
package com.valmevia.guido.and

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where a guide's video is kept for offline use, whether or not it is there yet. */
internal fun keptVideoFile(context: Context, guide: TestGuide): File =
    File(File(context.filesDir, "media"), guide.videoFile.ifBlank { guide.videoUrl.substringAfterLast('/') })

/** The kept copy of a guide's video, or null when none was downloaded. */
internal fun keptVideo(context: Context, guide: TestGuide): File? = keptVideoFile(context, guide).takeIf { it.isFile }

/**
 * Downloads a guide's video into its kept file; on any failure nothing is kept and the error is
 * thrown.
 */
internal fun downloadVideo(context: Context, guide: TestGuide): File {
    // The file lives in filesDir/media, named by videoFile, or by the URL's last path segment when
    // videoFile is blank.
    val target = keptVideoFile(context, guide)
    // mkdirs fails harmlessly when the folder already exists; its result is not checked.
    target.parentFile?.mkdirs()
    // Bytes go to a .part file first. keptVideo only checks the target, so a half-finished
    // download is never shown as kept.
    val partial = File(target.path + ".part")
    // The cast assumes an http or https URL. Any other scheme throws, and the exception reaches
    // the caller like the other failures.
    val connection = (URL(guide.videoUrl).openConnection() as HttpURLConnection).apply {
        // These are 15 s to connect and 45 s between reads; a timeout throws
        // SocketTimeoutException.
        connectTimeout = 15_000
        readTimeout = 45_000
    }
    try {
        // Reading responseCode sends the request. A 404, for example, throws IllegalStateException
        // with the message "HTTP 404".
        check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
        // use closes both streams even when the copy throws partway.
        connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
        check(partial.renameTo(target)) { "Could not keep the file" }
        return target
    } finally {
        // After a successful rename the .part file is gone, so this delete does nothing; after a
        // failure it removes the partial bytes.
        partial.delete()
        connection.disconnect()
    }
}

/**
 * Downloads run in the screen's coroutine scope, with the blocking work moved to Dispatchers.IO.
 * Results come back as text in status, keyed by guide title, so guides that share a title share
 * one status line.
 */
@Composable
internal fun DownloadsScreen(padding: PaddingValues, settings: AppSettings) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val guides = remember { TestGuides.all(context) }
    // The map is remembered with the screen, so messages last through recomposition but are gone
    // once the screen leaves composition.
    val status = remember { mutableStateMapOf<String, String>() }
    // Bumped after each download or delete, so the kept state is read again.
    var changes by remember { mutableIntStateOf(0) }
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Guide videos", style = MaterialTheme.typography.headlineSmall)
            Text(if (settings.offlineFirst) "Offline first is on: Routes plays kept copies." else "Offline first is off: Routes streams the videos.")
        }
        // kept is read through changes, so bumping changes recomposes this item and checks the
        // file again.
        items(guides) { guide ->
            val kept = changes.let { keptVideo(context, guide) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(guide.title, style = MaterialTheme.typography.titleMedium)
                    Text(guide.videoUrl, style = MaterialTheme.typography.bodySmall)
                    // Sizes are whole KB, rounded down: 1,500,000 bytes shows as 1464 KB.
                    Text(if (kept != null) "Kept on this device (${kept.length() / 1024} KB)" else "Not on this device")
                    status[guide.title]?.let { Text(it) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button is disabled while this guide's status is "Downloading…", so
                        // the screen cannot start a second download of the same guide.
                        Button(
                            onClick = {
                                status[guide.title] = "Downloading…"
                                scope.launch {
                                    // The try expression turns success or any exception into the
                                    // status text; the message falls back to the exception's class
                                    // name when it is null.
                                    status[guide.title] = try {
                                        withContext(Dispatchers.IO) { downloadVideo(context, guide) }
                                        "Downloaded."
                                    } catch (error: Exception) {
                                        "Download failed: ${error.message ?: error.javaClass.simpleName}"
                                    }
                                    // The bump happens after failures too, because a failed
                                    // download can also change whether a file is there.
                                    changes++
                                }
                            },
                            enabled = status[guide.title] != "Downloading…",
                        ) { Text("Download") }
                        // Delete is enabled only when a kept file was found. The status reads
                        // "Deleted." whatever File.delete returns.
                        OutlinedButton(
                            onClick = {
                                kept?.delete()
                                status[guide.title] = "Deleted."
                                changes++
                            },
                            enabled = kept != null,
                        ) { Text("Delete") }
                    }
                }
            }
        }
    }
}
