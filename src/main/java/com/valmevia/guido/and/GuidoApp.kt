package com.valmevia.guido.and

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Root composable holding all app-level state; child screens change it only through the callbacks
 * that GuidoAppContent passes down.
 */
@Composable
internal fun GuidoApp(feedback: AppFeedback, onScreenshot: () -> Unit) {
    val selectedTab = remember { mutableStateOf(GuidoTab.Routes) }
    // AppSettingsStore.state is the settings holder itself; the Settings screen writes through
    // AppSettingsStore.update, which changes this state and the saved file together.
    val settings by AppSettingsStore.state
    val tourPlaybackCommand = remember { mutableStateOf<TourPlaybackCommand?>(null) }
    val standardTourProgress = remember { mutableStateOf(0f) }
    val routeTourProgress = remember { mutableStateOf(0f) }
    val fullscreenVideoUrl = remember { mutableStateOf("") }
    val fullscreenVideoProjection = remember { mutableStateOf(TourVideoProjection.Flat) }
    val fullscreenVideo = remember { mutableStateOf(false) }
    // No tour is kept selected across starts, so the Tours tab opens on its list.
    val selectedTour = remember { mutableStateOf<PaidTour?>(null) }
    // keepScreenAwake is applied to the activity's window whenever it changes.
    val window = (LocalContext.current as? Activity)?.window
    LaunchedEffect(window, settings.keepScreenAwake) {
        if (settings.keepScreenAwake) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    GuidoTheme(theme = settings.theme) {
        GuidoAppContent(
            feedback,
            onScreenshot,
            selectedTab,
            AppSettingsStore.state,
            tourPlaybackCommand,
            standardTourProgress,
            routeTourProgress,
            fullscreenVideoUrl,
            fullscreenVideoProjection,
            fullscreenVideo,
            selectedTour,
            AppUpdateStore.state,
        )
    }
}
