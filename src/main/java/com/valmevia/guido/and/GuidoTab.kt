/*
 * Lists the app's tabs with their display labels and maps each tab to a filled Material icon.
 * Because the when is exhaustive, a new tab fails to compile until it gets an icon.
 */
package com.valmevia.guido.and

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class GuidoTab(val label: String) {
    Routes("Routes"),
    Tours("Tours"),
    /**
     * Downloads is labelled "Media".
     */
    Downloads("Media"),
    Settings("Settings"),
    About("About"),
}

internal fun GuidoTab.icon(): ImageVector = when (this) {
    GuidoTab.Routes -> Icons.Filled.Place
    GuidoTab.Tours -> Icons.Filled.ShoppingCart
    GuidoTab.Downloads -> Icons.Filled.PlayArrow
    GuidoTab.Settings -> Icons.Filled.Settings
    GuidoTab.About -> Icons.Filled.Info
}
