/*
 * Immutable snapshot of an app update check and download; the defaults describe a state where no
 * check has run yet.
 */
package com.valmevia.guido.and

data class AppUpdateState(
    val checking: Boolean = false,
    val currentVersion: String = BuildConfig.VERSION_NAME,
    val latestVersion: String? = null,
    val latestCode: Int? = null,
    val downloadUrl: String? = null,
    val notes: String? = null,
    val status: String = "No update check yet.",
    val updateAvailable: Boolean = false,
    val downloading: Boolean = false,
)
