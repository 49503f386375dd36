/*
 * Picks the body of the app for the selected tab: the class is a composable function of the
 * padding and shows one screen per GuidoTab. It holds no data of its own. It reads shared
 * MutableState holders during composition and writes to them through the screens' callbacks.
 * Because it reads selectedTab.value, any change to that state recomposes this content and swaps
 * the screen.
 */
package com.valmevia.guido.and

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Every field is a holder owned by the caller, so writes made here are seen wherever those holders
 * are read.
 */
internal class GuidoAppTabContent(
    private val selectedTab: MutableState<GuidoTab>,
    private val feedback: AppFeedback,
    private val settingsState: MutableState<AppSettings>,
    private val tourPlaybackCommandState: MutableState<TourPlaybackCommand?>,
    private val standardTourProgressState: MutableState<Float>,
    private val routeTourProgressState: MutableState<Float>,
    private val fullscreenVideoUrlState: MutableState<String>,
    private val fullscreenVideoProjectionState: MutableState<TourVideoProjection>,
    private val fullscreenVideoState: MutableState<Boolean>,
    private val selectedTourState: MutableState<PaidTour?>,
    private val updateStateState: MutableState<AppUpdateState>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        when (selectedTab.value) {
            // Setting the playback command to null once it is consumed keeps the same command from
            // being passed in again on recomposition. A blank guide video URL falls back to a
            // fixed URL, and the fullscreen flag is set only after the URL and projection.
            GuidoTab.Routes -> RoutesScreen(
                padding = padding,
                settings = settingsState.value,
                tourPlaybackCommand = tourPlaybackCommandState.value,
                onTourCommandConsumed = { tourPlaybackCommandState.value = null },
                onTourProgressChanged = { standardProgress, routeProgress ->
                    standardTourProgressState.value = standardProgress
                    routeTourProgressState.value = routeProgress
                },
                onGoToTours = { selectedTab.value = GuidoTab.Tours },
                onOpenFullscreenVideo = { guide ->
                    fullscreenVideoUrlState.value = guide.videoUrl.ifBlank {
                        "https://cdn.example/Guido/media/dzA2S-260528-1232-hd.mp4"
                    }
                    fullscreenVideoProjectionState.value = guide.videoProjection
                    fullscreenVideoState.value = true
                }
            )
            // A null selectedTour shows the tour list. The selection lives outside this class, so
            // it survives tab switches.
            GuidoTab.Tours -> ToursScreen(
                padding = padding,
                selectedTour = selectedTourState.value,
                onSelectTour = { selectedTourState.value = it },
                onBackToTours = { selectedTourState.value = null }
            )
            GuidoTab.Downloads -> DownloadsScreen(
                padding = padding,
                settings = settingsState.value
            )
            GuidoTab.Settings -> SettingsScreen(
                paddingValues = padding,
                settings = settingsState.value,
                updateState = updateStateState.value,
                onAction = feedback::open
            )
            // Settings and About both open the feedback form with feedback.open, and About also
            // shows feedback.installId.
            GuidoTab.About -> AboutScreen(
                padding = padding,
                update = updateStateState.value,
                installId = feedback.installId,
                onFeedback = feedback::open
            )
        }
    }
}
