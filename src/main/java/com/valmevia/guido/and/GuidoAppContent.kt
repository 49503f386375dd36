/*
 * Builds the main screen: a scaffold with a top bar, a bottom navigation bar of tabs, and the
 * selected tab's content, with a fullscreen video layer and a feedback dialog drawn on top. The
 * caller owns every MutableState holder. This function reads their current values for the children
 * and passes down lambdas that write back into the same holders, so child screens change app state
 * only through these callbacks. Opening fullscreen video writes the url and projection before
 * raising the flag that shows the video layer.
 */
package com.valmevia.guido.and

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Actual app scaffold including top bar, bottom tab bar, and current tab content.
 */
@Composable
internal fun GuidoAppContent(
    feedback: AppFeedback,
    onScreenshot: () -> Unit,
    selectedTab: MutableState<GuidoTab>,
    settings: MutableState<AppSettings>,
    tourPlaybackCommand: MutableState<TourPlaybackCommand?>,
    standardTourProgress: MutableState<Float>,
    routeTourProgress: MutableState<Float>,
    fullscreenVideoUrl: MutableState<String>,
    fullscreenVideoProjection: MutableState<TourVideoProjection>,
    fullscreenVideo: MutableState<Boolean>,
    selectedTour: MutableState<PaidTour?>,
    updateState: MutableState<AppUpdateState>,
) {
    // Box draws its children in order, so everything after the Scaffold is layered above it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The padding that Scaffold hands to the content lambda is applied to GuidoAppTabContent so tab
        // content is not hidden under the top bar or the navigation bar.
        Scaffold(
            topBar = { GuidoTopAppBar(feedback, onScreenshot) },
            bottomBar = {
                NavigationBar {
                    // One item is made per GuidoTab entry, in declaration order, so a new entry
                    // gets a tab with no change here; only the entry equal to selectedTab is
                    // marked selected.
                    GuidoTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == tab,
                            onClick = { selectedTab.value = tab },
                            label = { Text(tab.label) },
                            icon = { Icon(tab.icon(), contentDescription = tab.label) },
                        )
                    }
                }
            },
        ) { padding ->
            GuidoAppTabContent(
                selectedTab,
                feedback,
                settings,
                tourPlaybackCommand,
                standardTourProgress,
                routeTourProgress,
                fullscreenVideoUrl,
                fullscreenVideoProjection,
                fullscreenVideo,
                selectedTour,
                updateState,
            )(padding)
        }
        // The fullscreen controls write Pause, Resume or Stop into the same tourPlaybackCommand
        // state that GuidoAppTabContent reads, so both layers see one command. Each lambda is wrapped in
        // remember so it stays the same instance across recompositions. Closing only clears the
        // flag; the url and projection keep their last values until the next open.
        if (fullscreenVideo.value) {
            TourVideoFullscreen(
                fullscreenVideoUrl.value,
                fullscreenVideoProjection.value,
                standardTourProgress.value,
                routeTourProgress.value,
                remember { { tourPlaybackCommand.value = TourPlaybackCommand.Pause } },
                remember { { tourPlaybackCommand.value = TourPlaybackCommand.Resume } },
                remember { { tourPlaybackCommand.value = TourPlaybackCommand.Stop } },
                onScreenshot,
                remember { { fullscreenVideo.value = false } },
            )
        }
        // Composed last in the Box, so it is drawn above both the scaffold and the fullscreen
        // video.
        FeedbackDialog(feedback)
    }
}

/**
 * The app's own top bar: its name and the screenshot button, disabled while feedback is busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GuidoTopAppBar(feedback: AppFeedback, onScreenshot: () -> Unit) {
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        actions = { ScreenshotButton(onScreenshot, MaterialTheme.colorScheme.onSurface, !feedback.busy) },
    )
}
