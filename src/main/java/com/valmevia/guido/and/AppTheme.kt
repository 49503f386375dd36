/*
 * Theme choices; settings are persisted by entry name, not label.
 */
package com.valmevia.guido.and

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal enum class AppTheme(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark"),
}

/**
 * System follows the device's dark mode; Light and Dark force their scheme.
 */
@Composable
internal fun GuidoTheme(theme: AppTheme, content: @Composable () -> Unit) {
    val dark = theme == AppTheme.Dark || (theme == AppTheme.System && isSystemInDarkTheme())
    MaterialTheme(
        colorScheme = if (dark) {
            darkColorScheme(primary = Color(0xFF7FD6BC), secondary = Color(0xFFF2B134))
        } else {
            lightColorScheme(primary = Color(0xFF1B6E5A), secondary = Color(0xFF8A5A00))
        },
        content = content,
    )
}
