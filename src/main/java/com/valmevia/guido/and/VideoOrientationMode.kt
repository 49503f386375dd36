/*
 * Pairs each orientation choice with a label and an ActivityInfo constant; Auto requests
 * SCREEN_ORIENTATION_UNSPECIFIED.
 */
package com.valmevia.guido.and

import android.content.pm.ActivityInfo

internal enum class VideoOrientationMode(val label: String, val requestedOrientation: Int) {
    Portrait("Portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    Landscape("Landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    Auto("Auto", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
}
