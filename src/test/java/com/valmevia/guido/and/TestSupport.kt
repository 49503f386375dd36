package com.valmevia.guido.and

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.Socket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** This view and every view below it. */
fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

/** Registers a video with the shadow media player, so a player prepared with it plays. */
fun registerMedia(context: Context, url: String, durationMs: Int = 120_000) =
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(durationMs, 0))

/** A TextureView gets no surface under Robolectric: hand the player one, as the system would. */
internal fun attachSurface(view: CoverPanVideoView) {
    val texture = view.getChildAt(0) as TextureView
    texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for the stand-in server of stubs/, which the build starts beside the tests. */
fun awaitStubServer() {
    repeat(100) {
        if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
        Thread.sleep(200)
    }
    error("The stand-in server of stubs/ is not running on 127.0.0.1:443")
}

/** Runs the main looper until the condition holds, for work that background threads post back. */
fun idleUntil(condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(100)
    }
    error("Condition not met in 15 s")
}

/** FileProvider keeps each authority's roots for the process, while every test gets new folders. */
fun clearFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Waits until a node with this text shows. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
