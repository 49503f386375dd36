/*
 * The Routes tab: the test guides to choose from, the chosen guide's video, and a tour position
 * that moves while the video plays. The position picks the current cue and telemetry point and is
 * reported up as two shares: of the guide's time and of the route's distance. A playback command
 * from the fullscreen player is obeyed once and then consumed.
 */
package com.valmevia.guido.and

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/** How often, in milliseconds, the tour position moves on while the guide plays. */
internal const val TOUR_TICK_MS = 1_000

/** A guide lasts until its last telemetry point or cue, whichever comes later. */
internal val TestGuide.durationMs: Int
    get() = maxOf(points.lastOrNull()?.timeMs ?: 0, cues.lastOrNull()?.timeMs ?: 0)

/** The last cue whose time has come at positionMs, or null before the first. */
internal fun TestGuide.cueAt(positionMs: Int): GuideCue? = cues.lastOrNull { it.timeMs <= positionMs }

/** The last telemetry point recorded at or before positionMs, or null before the first. */
internal fun TestGuide.telemetryAt(positionMs: Int): TelemetryPoint? = points.lastOrNull { it.timeMs <= positionMs }

/** The position's share of the guide's time, from 0 to 1. */
internal fun TestGuide.standardProgress(positionMs: Int): Float =
    if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

/** The distance covered at positionMs as a share of the route's whole distance, from 0 to 1. */
internal fun TestGuide.routeProgress(positionMs: Int): Float {
    val total = points.lastOrNull()?.distanceM ?: return 0f
    if (total <= 0.0) return 0f
    return ((telemetryAt(positionMs)?.distanceM ?: 0.0) / total).toFloat().coerceIn(0f, 1f)
}

internal fun formatTime(ms: Int): String = "%d:%02d".format(ms / 60_000, ms / 1_000 % 60)

@Composable
internal fun RoutesScreen(
    padding: PaddingValues,
    settings: AppSettings,
    tourPlaybackCommand: TourPlaybackCommand?,
    onTourCommandConsumed: () -> Unit,
    onTourProgressChanged: (Float, Float) -> Unit,
    onGoToTours: () -> Unit,
    onOpenFullscreenVideo: (TestGuide) -> Unit,
) {
    val context = LocalContext.current
    val guides = remember { TestGuides.all(context) }
    var selected by remember { mutableIntStateOf(0) }
    val guide = guides[selected]
    var positionMs by remember(guide) { mutableIntStateOf(0) }
    var paused by remember(guide) { mutableStateOf(true) }
    var playbackError by remember(guide) { mutableStateOf<String?>(null) }
    var player by remember { mutableStateOf<CoverPanVideoView?>(null) }
    // With offline first on, a kept copy from the Media tab plays instead of the stream. Looked up
    // once per guide and setting, not on each tick; the Media tab, where copies change, leaves this
    // screen.
    val source = remember(guide, settings.offlineFirst) {
        keptVideo(context, guide)?.takeIf { settings.offlineFirst }?.let { Uri.fromFile(it).toString() }
            ?: guide.videoUrl
    }

    LaunchedEffect(guide, paused) {
        while (!paused && positionMs < guide.durationMs) {
            delay(TOUR_TICK_MS.toLong())
            positionMs = minOf(positionMs + TOUR_TICK_MS, guide.durationMs)
        }
    }
    LaunchedEffect(guide, positionMs) {
        onTourProgressChanged(guide.standardProgress(positionMs), guide.routeProgress(positionMs))
    }
    LaunchedEffect(tourPlaybackCommand) {
        when (tourPlaybackCommand ?: return@LaunchedEffect) {
            TourPlaybackCommand.Pause -> player?.togglePause(true)
            TourPlaybackCommand.Resume -> player?.togglePause(false)
            TourPlaybackCommand.Stop -> {
                player?.stopToStart()
                positionMs = 0
            }
        }
        onTourCommandConsumed()
    }

    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            guides.forEachIndexed { index, each ->
                FilterChip(selected == index, { selected = index }, { Text(each.title) })
            }
        }
        Text(guide.title, style = MaterialTheme.typography.headlineSmall)
        Text(guide.summary)
        Text(guide.telemetryNote, style = MaterialTheme.typography.bodySmall)
        AndroidView(
            factory = { CoverPanVideoView(it).also { view -> player = view } },
            update = { view ->
                view.onPausedChanged = { paused = it }
                view.onPlaybackError = { playbackError = it }
                view.setAutoResume(settings.autoStreamVideo)
                view.setSource(source)
            },
            onRelease = { it.release() },
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
        )
        playbackError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { player?.togglePause(!paused) }) { Text(if (paused) "Play" else "Pause") }
            OutlinedButton(onClick = { onOpenFullscreenVideo(guide) }) { Text("Open fullscreen") }
            OutlinedButton(onClick = onGoToTours) { Text("Go to Tours") }
        }
        Text("Position ${formatTime(positionMs)} / ${formatTime(guide.durationMs)}")
        guide.cueAt(positionMs)?.let { cue ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(cue.title, style = MaterialTheme.typography.titleMedium)
                    Text(cue.text)
                }
            }
        }
        guide.telemetryAt(positionMs)?.let { point ->
            Text("Speed %.1f km/h · Altitude %.0f m · Distance %.0f m".format(point.speedKmh, point.altitudeM, point.distanceM))
        }
    }
}
