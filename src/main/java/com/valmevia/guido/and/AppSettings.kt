/*
 * Immutable snapshot of user settings; the defaults apply until saved values are loaded.
 */
package com.valmevia.guido.and

internal data class AppSettings(
    val theme: AppTheme = AppTheme.System,
    val keepScreenAwake: Boolean = true,
    val preferredLanguage: String = "English",
    val offlineFirst: Boolean = true,
    val autoStreamVideo: Boolean = false,
    val routeMode: String = "Walking"
)
