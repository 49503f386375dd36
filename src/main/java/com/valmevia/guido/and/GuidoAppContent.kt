package com.valmevia.guido.and

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Root composable holding all app-level state; child screens change it only through the callbacks
 * passed to ScaffoldContent.
 */
@Composable
internal fun GuidoApp() {
    val selectedTab = remember { mutableStateOf(GuidoTab.Home) }
    // The repository is read once per composition lifetime; later writes go through
    // onSettingsChange, which updates this state and the repository together so they stay in step.
    var settings by remember { mutableStateOf(LocalSettingsRepository.settings) }
    var tourPlaybackCommand by remember { mutableStateOf(TourPlaybackCommand.Idle) }
    var standardTourProgress by remember { mutableStateOf(0f) }
    var routeTourProgress by remember { mutableStateOf(0f) }
    var fullscreenVideoUrl by remember { mutableStateOf("") }
    var fullscreenVideoProjection by remember { mutableStateOf(TourVideoProjection.Flat360) }
    var fullscreenVideo by remember { mutableStateOf(false) }
    // An explicit selectedTourId wins; with none, a paid session falls back to the "komeda" tour
    // and an unpaid one gets null. firstOrNull keeps an unknown id from throwing and yields no
    // tour.
    var selectedTour by remember { mutableStateOf(PaidTours.all.firstOrNull { it.id == (settings.selectedTourId ?: if (settings.guidoSession.isPaid) "komeda" else null) }) }
    // Builds whose version name contains "test" in any case also see test builds in the update
    // check.
    var updateState by remember {
        mutableStateOf(
            AppUpdateChecker.latestState(
                includeTestBuilds = BuildConfig.VERSION_NAME.contains("test", ignoreCase = true),
            ),
        )
    }

    GuidoTheme(appearance = settings.appearance) {
        Box(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { GuidoTopBar() },
                bottomBar = {
                    NavigationBar {
                        // One navigation item per GuidoTab entry, in declaration order.
                        GuidoTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = selectedTab.value == tab,
                                onClick = { selectedTab.value = tab },
                                icon = { Icon(tab.icon(), contentDescription = tab.title) },
                                label = { Text(tab.title) },
                            )
                        }
                    }
                },
            ) { padding ->
                ScaffoldContent(
                    modifier = Modifier.padding(padding),
                    selectedTab = selectedTab.value,
                    settings = settings,
                    updateState = updateState,
                    tourPlaybackCommand = tourPlaybackCommand,
                    standardTourProgress = standardTourProgress,
                    routeTourProgress = routeTourProgress,
                    selectedTour = selectedTour,
                    onSettingsChange = { updated ->
                        settings = updated
                        LocalSettingsRepository.updateSettings(updated)
                    },
                    onSelectedTabChange = { selectedTab.value = it },
                    onTourPlaybackCommand = { tourPlaybackCommand = it },
                    onStandardTourProgress = { standardTourProgress = it },
                    onRouteTourProgress = { routeTourProgress = it },
                    onFullscreenVideo = { url, projection ->
                        fullscreenVideoUrl = url
                        fullscreenVideoProjection = projection
                        fullscreenVideo = true
                    },
                    onSelectedTourChange = { selectedTour = it },
                    onUpdateState = { updateState = it },
                )
            }

            // The overlay is drawn after the Scaffold inside the same Box, so it sits on top of
            // the bars and content. Closing it only clears the flag; the URL and projection stay
            // until the next onFullscreenVideo call.
            if (fullscreenVideo) {
                // Pause, resume and stop only set the shared playback command, so the tour screens
                // under the overlay act on them; both progress values are passed in read-only.
                TourVideoFullscreen(
                    videoUrl = fullscreenVideoUrl,
                    projection = fullscreenVideoProjection,
                    tourProgress = standardTourProgress,
                    routeProgress = routeTourProgress,
                    onPause = { tourPlaybackCommand = TourPlaybackCommand.Pause },
                    onResume = { tourPlaybackCommand = TourPlaybackCommand.Resume },
                    onStop = { tourPlaybackCommand = TourPlaybackCommand.Stop },
                    onClose = { fullscreenVideo = false },
                )
            }
        }
    }

}
