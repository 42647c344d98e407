/*
 * Plays a video file inside a TextureView with MediaPlayer and reports changes through the changed
 * callback. The player and its Surface are created only when the surface texture becomes
 * available, and they are prepared asynchronously. A positive duration marks the player as
 * prepared and gates playback control, seeking and position. Destroying the texture or any player
 * error releases both. Errors also report a failed state. Video frames are scaled to keep their
 * aspect ratio.
 */
package com.velbero.csj.evidence

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import java.io.File
import kotlin.math.min

internal class PlaybackTexture(
    context: Context,
    private val file: File,
    label: String,
    private val changed: (PlaybackState) -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Stays zero until onPrepared and is reset by release, so the public controls do nothing
     * before preparation or after release.
     */
    private var duration = 0

    init {
        contentDescription = "证据${label}播放器"
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        val media = MediaPlayer()
        player = media
        try {
            media.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            media.setSurface(surface)
            media.setDataSource(file.absolutePath)
            media.setOnPreparedListener { prepared ->
                duration = prepared.duration
                prepared.seekTo(1)
                changed(PlaybackState(duration))
            }
            media.setOnVideoSizeChangedListener { _, videoWidth, videoHeight -> fit(videoWidth, videoHeight) }
            media.setOnCompletionListener { changed(PlaybackState(duration)) }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            media.setOnErrorListener { _, _, _ ->
                reportFailure()
                true
            }
            media.prepareAsync()
        } catch (_: Exception) {
            reportFailure()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        if (duration > 0) player?.let { fit(it.videoWidth, it.videoHeight) }
    }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself after the player has
     * let go of it.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean { release(); return true }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    val position: Int
        get() = if (duration > 0) player?.currentPosition ?: 0 else 0

    fun toggle() {
        val media = player ?: return
        if (duration <= 0) return
        if (media.isPlaying) media.pause() else media.start()
        // Reads isPlaying after start or pause so the reported state reflects the call just made.
        changed(PlaybackState(duration, media.isPlaying))
    }

    fun pause() {
        // Goes through toggle only when playing, so pause can never start playback and still
        // notifies changed.
        if (duration > 0 && player?.isPlaying == true) toggle()
    }

    fun seek(millis: Int) {
        if (duration > 0) player?.seekTo(millis)
    }

    /**
     * Also reached from onSurfaceTextureDestroyed and reportFailure. Calling it again is harmless
     * because both references are nulled.
     */
    fun release() {
        duration = 0
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    private fun reportFailure() {
        release()
        changed(PlaybackState(failed = true))
    }

    /** 等比缩放视频画面并以视图中心为原点居中适配。 */
    private fun fit(videoWidth: Int, videoHeight: Int) {
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val scale = min(width / videoWidth.toFloat(), height / videoHeight.toFloat())
        // TextureView stretches content to the view, so this rescales around the centre. For
        // example, a 1000x500 view and 1920x1080 video give scale 0.463, x factor 0.889 and y
        // factor 1.0, which leaves side bars.
        setTransform(Matrix().apply { setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f) })
    }
}
