/*
 * Plays a URL with MediaPlayer onto a TextureView and reshapes the picture with a texture matrix
 * to cover, fit or stretch the view, with a pan across any cropped part. setSource only records
 * the URL until the texture's Surface exists, so preparePlayer runs from whichever of setSource or
 * onSurfaceTextureAvailable comes second. Once the player is prepared, the video size feeds
 * applyTransform, which reruns on every view, video or setting change. The two callbacks report
 * the pause state and errors, and a null error clears an earlier one.
 */
package com.valmevia.guido.and

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

internal class CoverPanVideoView(context: Context) : FrameLayout(context) {
    private val textureView = TextureView(context)
    private var surface: Surface? = null
    private var mediaPlayer: MediaPlayer? = null
    private var sourceUrl: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var horizontalView = "Center"
    private var verticalView = "Level"
    /**
     * Kept in -1..1: a value of 1 aligns the cropped picture's left or top edge with the view, -1
     * aligns its right or bottom edge, and 0 centres it.
     */
    private var panXFraction = 0f
    private var panYFraction = 0f
    private var resizeMode = VideoResizeMode.Cover
    private var autoResume = true

    var onPausedChanged: ((Boolean) -> Unit)? = null
    /**
     * Gets a message on failure and null whenever playback starts, which clears any error already
     * shown.
     */
    var onPlaybackError: ((String?) -> Unit)? = null

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(texture)
                sourceUrl?.let(::preparePlayer)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                applyTransform()
            }

            // Frees the player before the Surface it renders into; returning true lets the
            // TextureView release the SurfaceTexture.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                releasePlayer()
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
    }

    fun setSource(url: String) {
        // A live player on the same URL is left playing; otherwise the URL is kept, and if the
        // texture does not exist yet, onSurfaceTextureAvailable prepares the player later.
        if (sourceUrl == url && mediaPlayer != null) return
        sourceUrl = url
        if (textureView.isAvailable) {
            preparePlayer(url)
        }
    }

    fun setView(
        horizontal: String,
        vertical: String,
        panX: Float,
        panY: Float,
        mode: VideoResizeMode,
    ) {
        horizontalView = horizontal
        verticalView = vertical
        panXFraction = panX.coerceIn(-1f, 1f)
        panYFraction = panY.coerceIn(-1f, 1f)
        resizeMode = mode
        applyTransform()
    }

    fun setAutoResume(enabled: Boolean) {
        autoResume = enabled
        if (!enabled) return
        val player = mediaPlayer ?: return
        if (!player.isPlaying) {
            onPlaybackError?.invoke(null)
            player.start()
            onPausedChanged?.invoke(false)
        }
    }

    fun togglePause(paused: Boolean) {
        val player = mediaPlayer ?: return
        if (paused) {
            player.pause()
        } else {
            onPlaybackError?.invoke(null)
            player.start()
        }
        onPausedChanged?.invoke(paused)
    }

    fun stopToStart() {
        mediaPlayer?.pause()
        mediaPlayer?.seekTo(0)
        onPausedChanged?.invoke(true)
    }

    fun release() {
        releasePlayer()
        surface?.release()
        surface = null
    }

    private fun preparePlayer(url: String) {
        val targetSurface = surface ?: return
        releasePlayer()

        val player = MediaPlayer()
        try {
            player.setDataSource(context, Uri.parse(url))
        } catch (error: Exception) {
            player.release()
            onPlaybackError?.invoke("Video playback error (${error.message ?: "unknown error"})")
            return
        }
        player.setSurface(targetSurface)
        player.setOnVideoSizeChangedListener { _, width, height ->
            videoWidth = width
            videoHeight = height
            applyTransform()
        }
        player.setOnPreparedListener { prepared ->
            videoWidth = prepared.videoWidth
            videoHeight = prepared.videoHeight
            applyTransform()
            onPlaybackError?.invoke(null)
            if (autoResume) {
                prepared.start()
                onPausedChanged?.invoke(false)
            }
        }
        // Returning true marks the error as handled, so MediaPlayer skips its OnCompletion
        // callback.
        player.setOnErrorListener { _, what, extra ->
            // -38 signals an invalid-state call and is ignored silently
            if (what == -38) {
                true
            } else {
                onPlaybackError?.invoke("Video playback error ($what/$extra)")
                true
            }
        }
        player.prepareAsync()
        mediaPlayer = player
    }

    private fun releasePlayer() {
        // Listeners are removed first so no callback reaches this view during teardown;
        // runCatching swallows failures from reset or release, and the field is cleared either
        // way.
        mediaPlayer?.runCatching {
            setOnPreparedListener(null)
            setOnVideoSizeChangedListener(null)
            setOnErrorListener(null)
            reset()
            release()
        }
        mediaPlayer = null
    }

    private fun applyTransform() {
        val viewWidth = textureView.width.toFloat()
        val viewHeight = textureView.height.toFloat()
        // Returns until the view is laid out and the video size is known; because the size,
        // prepared and video-size listeners and setView all call this, whichever comes last
        // applies the matrix.
        if (viewWidth <= 0f || viewHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return

        val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
        val viewRatio = viewWidth / viewHeight
        var scaleX = 1f
        var scaleY = 1f
        var translateX = 0f
        var translateY = 0f

        when (resizeMode) {
            VideoResizeMode.Cover -> {
                // TextureView stretches the frame to fill the view, so the overflowing axis is
                // scaled back to its true aspect. Example: a 1920x1080 video in a 1080x1920 view
                // gives scaleX = 1.778/0.5625 ≈ 3.16 and about 2333 px of overflow, so panX = 1
                // shifts the picture 1166 px to show its left edge.
                if (videoRatio > viewRatio) {
                    scaleX = videoRatio / viewRatio
                    translateX = panXFraction * ((scaleX - 1f) * viewWidth) / 2f
                } else {
                    scaleY = viewRatio / videoRatio
                    translateY = panYFraction * ((scaleY - 1f) * viewHeight) / 2f
                }
            }

            VideoResizeMode.Width -> {
                scaleY = viewRatio / videoRatio
                translateY = panYFraction * ((scaleY - 1f) * viewHeight) / 2f
            }

            // Shrinks the overflowing axis so the whole frame shows, with empty bands beside it.
            VideoResizeMode.Fit -> {
                if (videoRatio > viewRatio) {
                    scaleY = viewRatio / videoRatio
                } else {
                    scaleX = videoRatio / viewRatio
                }
            }

            VideoResizeMode.Fill -> Unit
        }

        textureView.setTransform(Matrix().apply {
            // Scaling about the centre keeps the picture centred; translating afterwards applies
            // the pan in view pixels.
            setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f)
            postTranslate(translateX, translateY)
        })
    }
}
