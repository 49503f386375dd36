/*
 * Four video resize modes with labels; Cover's label is "Stretch".
 */
package com.valmevia.guido.and

internal enum class VideoResizeMode(val label: String) {
    Cover("Stretch"),
    Fit("Fit"),
    Width("Width"),
    Fill("Fill"),
}
