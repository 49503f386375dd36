/*
 * Draws the bottom bar on the surface color, and its items come from NavigationBarItems, which
 * gets the shared tab holder.
 */
package com.valmevia.guido.and

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 底栏导航区。 */
@Composable
internal fun NavigationBarSlot(selectedTab: MutableState<GuidoTab>) {
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surface,
        content = NavigationBarItems(selectedTab),
    )
}
