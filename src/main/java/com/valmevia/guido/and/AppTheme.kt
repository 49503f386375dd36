/*
 * Theme choices; settings are persisted by entry name, not label.
 */
package com.valmevia.guido.and

internal enum class AppTheme(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark"),
}
