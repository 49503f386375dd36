package com.valmevia.guido.and

/**
 * App tabs; the Downloads tab is labelled "Media" on screen.
 */
private enum class GuidoTab(val label: String) {
    Routes("Routes"),
    Tours("Tours"),
    Downloads("Media"),
    Settings("Settings"),
    About("About"),
}
