/*
 * Three commands for tour playback: Pause, Resume and Stop.
 */
package com.valmevia.guido.and

internal enum class TourPlaybackCommand {
    Pause,
    Resume,
    Stop,
}
