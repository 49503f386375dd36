/*
 * The fullscreen tour player, drawn over the whole app: the video with its resize mode, pan and
 * orientation choices, the playback controls, the screenshot button and both progress values.
 * Pause, resume and stop act on this player and are also reported up, so the Routes screen under
 * the overlay follows them.
 */
package com.valmevia.guido.and

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** How far one pan press moves the view, as a share of the overflowing frame. */
private const val PAN_STEP = 0.25f

/**
 * All player state is remembered here, so resize mode, pan, orientation and pause start fresh each
 * time the overlay opens.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TourVideoFullscreen(
    videoUrl: String,
    projection: TourVideoProjection,
    tourProgress: Float,
    routeProgress: Float,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onScreenshot: () -> Unit,
    onClose: () -> Unit,
) {
    // activity is null when the context is not an Activity, and then every orientation change is
    // skipped.
    val activity = LocalContext.current as? Activity
    // The player is set in the factory and used by the control buttons; it is null until the view
    // exists, so those calls do nothing until then.
    var player by remember { mutableStateOf<CoverPanVideoView?>(null) }
    var resizeMode by remember { mutableStateOf(VideoResizeMode.Cover) }
    var orientation by remember { mutableStateOf(VideoOrientationMode.Auto) }
    // Pan values run from -1 to 1, with 0 centred on each axis.
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }
    var paused by remember { mutableStateOf(true) }
    var playbackError by remember { mutableStateOf<String?>(null) }

    // The activity's orientation is put back as it was when the player closes.
    DisposableEffect(activity) {
        // before is captured when the effect starts. Keying on activity means a new activity
        // instance gets its own capture and restore.
        val before = activity?.requestedOrientation
        onDispose { if (before != null) activity.requestedOrientation = before }
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp)) {
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The view labels come from the pan signs: panX at -0.25 gives "Left", 0 gives
            // "Center". The resize mode is passed along with the raw pan values.
            AndroidView(
                factory = { CoverPanVideoView(it).also { view -> player = view } },
                update = { view ->
                    view.onPausedChanged = { paused = it }
                    view.onPlaybackError = { playbackError = it }
                    view.setAutoResume(AppSettingsStore.state.value.autoStreamVideo)
                    view.setSource(videoUrl)
                    view.setView(
                        if (panX < 0f) "Left" else if (panX > 0f) "Right" else "Center",
                        if (panY < 0f) "Up" else if (panY > 0f) "Down" else "Level",
                        panX,
                        panY,
                        resizeMode,
                    )
                },
                onRelease = { it.release() },
                modifier = Modifier.fillMaxSize(),
            )
        }
        val textColor = Color.White
        playbackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(
            "${if (paused) "Paused" else "Playing"} · ${projection.label} · Tour ${(tourProgress * 100).toInt()}% · Route ${(routeProgress * 100).toInt()}%",
            color = textColor,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            VideoResizeMode.entries.forEach { mode ->
                FilterChip(resizeMode == mode, { resizeMode = mode }, { Text(mode.label, color = textColor) })
            }
            // An orientation chip sets the activity's requested orientation at once; the
            // DisposableEffect restores the earlier value when the overlay leaves composition.
            VideoOrientationMode.entries.forEach { mode ->
                FilterChip(orientation == mode, {
                    orientation = mode
                    activity?.requestedOrientation = mode.requestedOrientation
                }, { Text(mode.label, color = textColor) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each press moves PAN_STEP and clamps to [-1, 1]. From 0, four "Pan right" presses
            // reach 1, and a fifth leaves it at 1.
            TextButton({ panX = (panX - PAN_STEP).coerceIn(-1f, 1f) }) { Text("Pan left") }
            TextButton({ panX = (panX + PAN_STEP).coerceIn(-1f, 1f) }) { Text("Pan right") }
            TextButton({ panY = (panY - PAN_STEP).coerceIn(-1f, 1f) }) { Text("Pan up") }
            TextButton({ panY = (panY + PAN_STEP).coerceIn(-1f, 1f) }) { Text("Pan down") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The pause is reported up first, so the Routes screen can follow it, and then applied
            // to this player.
            OutlinedButton({
                onPause()
                player?.togglePause(true)
            }) { Text("Pause") }
            OutlinedButton({
                onResume()
                player?.togglePause(false)
            }) { Text("Resume") }
            // Stop reports up and also moves this player back to the start.
            OutlinedButton({
                onStop()
                player?.stopToStart()
            }) { Text("Stop") }
            ScreenshotButton(onScreenshot, textColor)
            // The player is released before onClose asks the parent to hide the overlay.
            OutlinedButton({
                player?.release()
                onClose()
            }) { Text("Close") }
        }
    }
}
