/*
 * Shows one screen at a time, chosen by the shared tab state, and wires each screen's callbacks
 * back into the caller's MutableState holders. Screens get plain values, not the holders, so state
 * only changes through the lambdas built here. Changing the tab from inside the Routes screen
 * recomposes this slot and swaps the screen.
 */
package com.valmevia.guido.and

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 主内容区，按底栏标签切换实际业务页面。 */
@Composable
internal fun MainContentSlot(
    padding: androidx.compose.foundation.layout.PaddingValues,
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
    // Reading selectedTab.value here makes this slot recompose whenever the tab changes.
    when (selectedTab.value) {
        // The playback command is cleared to null once consumed, so a recomposition does not
        // replay it. Both progress values are written in one callback, and the fullscreen flag is
        // set only after the URL and projection.
        GuidoTab.Routes -> RoutesScreen(
            contentPadding = padding,
            settings = settings.value,
            tourPlaybackCommand = tourPlaybackCommand.value,
            onTourPlaybackConsumed = { tourPlaybackCommand.value = null },
            onTourProgressChange = { standard, route ->
                standardTourProgress.value = standard
                routeTourProgress.value = route
            },
            onGoTours = { selectedTab.value = GuidoTab.Tours },
            onPlayFullVideo = { stop ->
                // 导览没有视频地址时播放默认视频
                fullscreenVideoUrl.value = stop.videoUrl.ifBlank { "https://videos.example/Guido/media/dzA2S-260528-1232-hd.mp4" }
                fullscreenVideoProjection.value = stop.videoProjection
                fullscreenVideo.value = true
            },
        )
        // A null selectedTour means no tour is chosen, and clearing sets it back to null.
        GuidoTab.Tours -> ToursScreen(
            contentPadding = padding,
            selectedTour = selectedTour.value,
            onSelectTour = { selectedTour.value = it },
            onClearTour = { selectedTour.value = null },
        )
        // Downloads, Settings and About get values only, with no callbacks, so these holders
        // cannot be changed through them here.
        GuidoTab.Downloads -> DownloadsScreen(padding, settings.value)
        GuidoTab.Settings -> SettingsScreen(padding, settings.value, updateState.value)
        GuidoTab.About -> AboutScreen(padding, updateState.value)
    }
}
