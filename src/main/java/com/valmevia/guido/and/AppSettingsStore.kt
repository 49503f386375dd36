/*
 * Keeps the app settings as one observable Compose state and mirrors it into a private
 * SharedPreferences file. initialize must run first: it opens the file and loads the saved values,
 * migrating the theme. Until then, update changes only the in-memory state. Every update rewrites
 * all keys at once, so the file always matches the last snapshot.
 */
package com.valmevia.guido.and

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AppSettingsStore {
    /**
     * Starts as defaults, so readers see AppSettings() until initialize replaces it.
     */
    val state: MutableState<AppSettings> = mutableStateOf(AppSettings())

    private var preferences: SharedPreferences? = null

    fun initialize(context: Context) {
        preferences = context.getSharedPreferences("guido_settings", Context.MODE_PRIVATE)
        val prefs = preferences ?: return
        // Falls back to the older "dark_theme" flag when no valid theme name is stored.
        val migratedTheme =
            prefs.getString("theme", null)?.let { saved ->
                AppTheme.entries.firstOrNull { it.name == saved }
            } ?: if (prefs.contains("dark_theme")) {
                if (prefs.getBoolean("dark_theme", false)) AppTheme.Dark else AppTheme.Light
            } else {
                AppTheme.System
            }
        // Keys missing from the file take the same defaults as AppSettings, so a new install gets
        // keepScreenAwake true and routeMode Walking.
        state.value =
            AppSettings(
                theme = migratedTheme,
                keepScreenAwake = prefs.getBoolean("keep_screen_awake", true),
                preferredLanguage = prefs.getString("preferred_language", "English") ?: "",
                offlineFirst = prefs.getBoolean("offline_first", true),
                autoStreamVideo = prefs.getBoolean("auto_stream_video", false),
                routeMode = prefs.getString("route_mode", "Walking") ?: "",
            )
    }

    /**
     * Sets state before saving, and writes the theme by name, so later loads no longer need the
     * dark_theme fallback.
     */
    fun update(transform: AppSettings.() -> AppSettings) {
        val next = state.value.transform()
        state.value = next
        preferences
            ?.edit()
            ?.putString("theme", next.theme.name)
            ?.putBoolean("keep_screen_awake", next.keepScreenAwake)
            ?.putString("preferred_language", next.preferredLanguage)
            ?.putBoolean("offline_first", next.offlineFirst)
            ?.putBoolean("auto_stream_video", next.autoStreamVideo)
            ?.putString("route_mode", next.routeMode)
            ?.apply()
    }
}
