/*
 * Checks a remote JSON manifest for a newer build, downloads the chosen APK into the cache
 * directory and hands it to the system package installer. Both flows run on background threads but
 * write the shared Compose state only through a main-looper handler. The checking and downloading
 * flags in that state make each entry point a no-op while either job runs, so the two flows never
 * overlap. Every outcome, including failures, ends up as a status string in the state.
 */
package com.valmevia.guido.and

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object AppUpdateStore {
    val state = mutableStateOf(AppUpdateState())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun checkForUpdates() {
        // Rejects a new check while a check or download is running, so two worker threads never
        // race on the same state.
        if (state.value.checking || state.value.downloading) {
            return
        }
        state.value = state.value.copy(
            checking = true,
            status = "Checking for updates..."
        )
        thread(name = "guido-update-check") {
            try {
                // The timestamp query parameter bypasses intermediate caches.
                val connection = (URL("${BuildConfig.UPDATE_MANIFEST_URL}?ts=${System.currentTimeMillis()}")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7000
                    readTimeout = 7000
                    requestMethod = "GET"
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("User-Agent", "Guido-Android")
                }
                // The connection is disconnected even if reading fails; an HTTP error status makes
                // inputStream throw, which lands in the catch below.
                val json = try {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val feed = JSONObject(json)
                // Each field falls back to an alternate key; optString yields an empty string when
                // both are absent, which ifBlank turns into null further down.
                val latestVersion = feed.optString("version_name", feed.optString("version"))
                // A missing or non-positive version_code becomes null, so isNewer skips the code
                // comparison and relies on the version name alone.
                val latestVersionCode = feed.optInt("version_code", 0).takeIf { it > 0 }
                val downloadUrl = feed.optString("download_url", feed.optString("apk_url"))
                val notes = feed.optString("notes", feed.optString("summary"))
                val installAvailable = isNewer(latestVersion, latestVersionCode)
                val message = if (installAvailable) {
                    "Update available: $latestVersion"
                } else {
                    "You are on the latest version."
                }
                // Posted to the main thread so state writes never come from the worker thread.
                mainHandler.post {
                    // A fresh AppUpdateState replaces the old one, so any field not listed here
                    // takes its default instead of keeping its previous value.
                    state.value = AppUpdateState(
                        checking = false,
                        latestVersion = latestVersion.ifBlank { null },
                        latestCode = latestVersionCode,
                        downloadUrl = downloadUrl.ifBlank { null },
                        notes = notes.ifBlank { null },
                        status = message,
                        updateAvailable = installAvailable
                    )
                }
            } catch (error: Exception) {
                mainHandler.post {
                    state.value = state.value.copy(
                        checking = false,
                        status = "Update check failed: ${error.message ?: "unknown error"}"
                    )
                }
            }
        }
    }

    fun installUpdate(context: Context, downloadUrl: String, latestVersion: String?) {
        if (state.value.checking || state.value.downloading) {
            return
        }
        // Only the application context goes to the worker thread, so the thread does not hold a
        // reference to the caller's activity.
        val appContext = context.applicationContext
        val version = latestVersion?.takeIf { it.isNotBlank() } ?: "latest"
        state.value = state.value.copy(
            downloading = true,
            status = "Downloading update $version..."
        )
        thread(name = "guido-update-install") {
            try {
                val apk = downloadApk(context = appContext, downloadUrl = downloadUrl, version = version)
                mainHandler.post {
                    // Runs on the main thread because it may start an activity; the state is
                    // updated only after it returns.
                    val opened = openInstaller(appContext, apk)
                    state.value = state.value.copy(
                        downloading = false,
                        status = if (opened) {
                            "Installer opened for $version."
                        } else {
                            "Allow app installs for Guido, then tap Update again."
                        }
                    )
                }
            } catch (error: Throwable) {
                mainHandler.post {
                    state.value = state.value.copy(
                        downloading = false,
                        status = "Update download failed: ${error.message ?: "unknown error"}"
                    )
                }
            }
        }
    }

    private fun downloadApk(context: Context, downloadUrl: String, version: String): File {
        // Downloads share one subdirectory of the app cache.
        val updateDir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Remove previously downloaded packages before fetching a new one.
        updateDir.listFiles()
            ?.filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }
            ?.forEach { it.delete() }
        // A blank version was already replaced by "latest", giving a name such as
        // Guido-latest.apk.
        val target = File(updateDir, "Guido-$version.apk")
        // Appends the timestamp with & when the URL already has a query, so "x?a=1" becomes
        // "x?a=1&ts=…" rather than gaining a second "?".
        val downloadWithCacheBust = if (downloadUrl.contains("?")) {
            "$downloadUrl&ts=${System.currentTimeMillis()}"
        } else {
            "$downloadUrl?ts=${System.currentTimeMillis()}"
        }
        val connection = (URL(downloadWithCacheBust).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 45000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream")
            setRequestProperty("User-Agent", "Guido-Android")
        }
        try {
            val status = connection.responseCode
            // Non-2xx responses throw before anything is written, so an error page is never saved
            // as the APK.
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status")
            }
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            connection.disconnect()
        }
        return target
    }

    private fun openInstaller(context: Context, apk: File): Boolean {
        if (!apk.exists()) {
            return false
        }
        val manager = context.packageManager
        // Without install permission, the settings screen for this package opens and false is
        // returned, which installUpdate reports as a prompt to allow installs and retry.
        if (!manager.canRequestPackageInstalls()) {
            val settings = Intent(
                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
            return false
        }
        // The authority must match a FileProvider declared under this package name, and that
        // provider must expose the updates cache path, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the installer read access to the content URI for this one intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(install)
        return true
    }

    // Compares against the installed build: version code 18, version name 0.2.13.
    private fun isNewer(candidateVersion: String, candidateVersionCode: Int?): Boolean {
        if (candidateVersionCode != null && candidateVersionCode > BuildConfig.VERSION_CODE) {
            return true
        }
        val currentParts = BuildConfig.VERSION_NAME.split(".").mapNotNull { it.toIntOrNull() }
        val candidateParts = candidateVersion.split(".").mapNotNull { it.toIntOrNull() }
        val max = maxOf(currentParts.size, candidateParts.size)
        for (index in 0 until max) {
            val current = currentParts.getOrElse(index) { 0 }
            val candidate = candidateParts.getOrElse(index) { 0 }
            if (candidate != current) {
                return candidate > current
            }
        }
        return false
    }
}
