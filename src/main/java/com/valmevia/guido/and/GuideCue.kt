/*
 * Pairs a title and text with a time in milliseconds.
 */
package com.valmevia.guido.and

internal data class GuideCue(
    val timeMs: Int,
    val title: String,
    val text: String,
)
