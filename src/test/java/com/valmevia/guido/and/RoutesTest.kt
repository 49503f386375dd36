/*
 * Covers the Routes tab: playing moves the tour position on the test clock and updates the cue,
 * the telemetry line and the fullscreen overlay's progress. Fullscreen Pause and Stop reach the
 * Routes guide through the shared command, and a video that cannot be opened shows its error.
 * RouteRulesTest checks the position helpers on the second test guide, and how CoverPanVideoView
 * scales and pans its texture for each resize mode.
 */
package com.valmevia.guido.and

import android.content.pm.ActivityInfo
import android.graphics.Matrix
import android.net.Uri
import android.view.TextureView
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fullscreen adds its own player, so this list holds one or two views.
     */
    private fun players() = rule.activity.window.decorView.allViews().filterIsInstance<CoverPanVideoView>()

    /**
     * Registers the guide's URL with Robolectric's media player and gives the view a surface so it
     * can prepare; it then presses Play and drives the Compose clock by hand.
     */
    private fun playFor(ms: Long) {
        registerMedia(rule.activity, BuildConfig.GUIDE_VIDEO_URL)
        rule.runOnUiThread { attachSurface(players().single()) }
        rule.onNodeWithText("Play").performClick()
        // With auto-advance off, the tick loop's delays finish only when the test advances time,
        // which makes the positions exact.
        rule.mainClock.autoAdvance = false
        // Half a tick more, as the first tick starts with the next frame.
        rule.mainClock.advanceTimeBy(ms + TOUR_TICK_MS / 2)
    }

    @Test
    fun playingMovesThePositionShowsTheCueAndReportsProgress() {
        // 40,000 ms plus half a tick covers 40 ticks of 1,000 ms, so the position reads 0:40.
        playFor(40_000)
        rule.onNodeWithText("Position 0:40 / 2:00").assertExists()
        rule.onNodeWithText("Market square").assertExists()
        rule.onNodeWithText("Speed 5.4 km/h · Altitude 297 m · Distance 60 m").assertExists()
        rule.onNodeWithText("Pause").performClick()
        // Once paused, the tick loop ends, so ten more seconds leave the position at 0:40.
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("Position 0:40 / 2:00").assertExists()
        rule.onNodeWithText("Open fullscreen").performClick()
        rule.mainClock.advanceTimeBy(100)
        // 40 of the guide's 120 s is a 33% share of time; the route share, taken from distance,
        // also comes to 33% here.
        rule.onNodeWithText("Paused · Flat video · Tour 33% · Route 33%").assertExists()
    }

    @Test
    fun fullscreenCommandsReachTheRoutesGuide() {
        playFor(20_000)
        rule.onNodeWithText("Open fullscreen").performClick()
        rule.mainClock.advanceTimeBy(100)
        // The overlay brings a second player, while the Routes player stays underneath it.
        assertEquals(2, players().size)
        rule.onNodeWithText("Landscape").performClick()
        // Pause is shown twice, so onLast is used to pick one of the two nodes.
        rule.onAllNodesWithText("Pause").onLast().performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        // The Routes guide under the overlay was paused through the shared command.
        rule.onNodeWithText("Play").assertExists()
        // Stop rewinds Routes to 0, and since it stays paused, 5 s of clock time add no ticks.
        rule.onNodeWithText("Stop").performClick()
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("Close").performClick()
        rule.mainClock.advanceTimeBy(100)
        assertEquals(1, players().size)
        // Closing the overlay drops its player and gives the orientation back to the system.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        // Paused by the fullscreen Pause, and back at the start after its Stop.
        rule.onNodeWithText("Play").assertExists()
        rule.onNodeWithText("Position 0:00 / 2:00").assertExists()
    }

    @Test
    fun aVideoThatCannotBeOpenedShowsAnError() {
        // Robolectric's media player throws this IOException for the data source, and its message
        // ends up in the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rule.activity, Uri.parse(BuildConfig.GUIDE_VIDEO_URL)), IOException("unreachable"))
        rule.runOnUiThread { attachSurface(players().single()) }
        rule.onNodeWithText("Video playback error (unreachable)").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class RouteRulesTest {
    /**
     * Read from the application context, with no activity running.
     */
    private val guides = TestGuides.all(ApplicationProvider.getApplicationContext())

    @Test
    fun cueAndTelemetryAtAPosition() {
        val ride = guides[1]
        assertEquals(TourVideoProjection.Equirectangular, ride.videoProjection)
        // cueAt takes the last cue at or before the position, so 59,999 ms still gives the earlier
        // cue and 60,000 ms the next one; with no cues the result is null.
        assertEquals("Lakeside start", ride.cueAt(59_999)?.title)
        assertEquals("Island view", ride.cueAt(60_000)?.title)
        // Telemetry follows the same rule: at 44,999 ms the last point reached is the one at
        // 30,000.
        assertEquals(30_000, ride.telemetryAt(44_999)?.timeMs)
        assertNull(ride.copy(cues = emptyList()).cueAt(1_000))
    }

    @Test
    fun progressSharesOfTimeAndDistance() {
        val ride = guides[1]
        // 45 s being a quarter of the time means this guide lasts 180 s; the route share divides
        // the 520.4 m reached at the point for 45 s by the last point's 2066.6 m.
        assertEquals(0.25f, ride.standardProgress(45_000), 0.001f)
        assertEquals(520.4f / 2066.6f, ride.routeProgress(45_000), 0.001f)
        // Positions past the end clamp to 1, and a guide with no points or cues has zero duration
        // and reports 0 instead of dividing by zero.
        assertEquals(1f, ride.standardProgress(999_999), 0f)
        assertEquals(0f, ride.copy(points = emptyList(), cues = emptyList()).standardProgress(1_000), 0f)
    }

    @Test
    fun transformFollowsResizeModeAndPan() {
        val view = CoverPanVideoView(ApplicationProvider.getApplicationContext())
        // A 100 by 100 view is given 1600 by 900 video sizes through private fields, since no
        // video is loaded.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 100, 100)
        for (name in listOf("videoWidth", "videoHeight")) {
            CoverPanVideoView::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(view, if (name == "videoWidth") 1600 else 900)
        }
        // Applies a resize mode and pan, then reads the texture's transform matrix as nine values.
        fun values(mode: VideoResizeMode, panX: Float = 0f, panY: Float = 0f): FloatArray {
            view.setView("Center", "Level", panX, panY, mode)
            return FloatArray(9).also { (view.getChildAt(0) as TextureView).getTransform(Matrix()).getValues(it) }
        }
        val ratio = 16f / 9f
        val cover = values(VideoResizeMode.Cover, panX = 2f)
        // Cover keeps the height and widens x by 16/9, so the frame overflows the 100 px width by
        // about 78 px.
        assertEquals(ratio, cover[Matrix.MSCALE_X], 0.001f)
        // The pan is clamped to 1: the frame moves by half its overflow.
        assertEquals(50f * (1 - ratio) + (ratio - 1) * 100 / 2, cover[Matrix.MTRANS_X], 0.01f)
        val fit = values(VideoResizeMode.Fit)
        // Fit keeps the whole width and shrinks the height to 9/16, leaving bars above and below.
        assertEquals(1 / ratio, fit[Matrix.MSCALE_Y], 0.001f)
        assertEquals(1f, fit[Matrix.MSCALE_X], 0.001f)
        // In this square view Width scales as Fit does; only the scale is checked, not the pan of
        // −1.
        val width = values(VideoResizeMode.Width, panY = -1f)
        assertEquals(1 / ratio, width[Matrix.MSCALE_Y], 0.001f)
        // Fill keeps the texture as laid out, with unit scale and no shift.
        val fill = values(VideoResizeMode.Fill)
        assertEquals(1f, fill[Matrix.MSCALE_X], 0f)
        assertEquals(0f, fill[Matrix.MTRANS_X], 0f)
    }
}
