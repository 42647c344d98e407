/*
 * Wraps one MediaPlayer per audio file and exposes duration, position, playing and failed as
 * Compose state. prepare must be called first. Until the asynchronous prepare callback sets a
 * positive duration, play, pause, seek and refreshPosition do nothing. Player errors or
 * illegal-state exceptions release the player and set failed. release resets everything except
 * failed.
 */
package com.velbero.csj.evidence

import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

internal class AudioPlayback {
    private var player: MediaPlayer? = null
    var duration by mutableIntStateOf(0)
        private set
    var position by mutableIntStateOf(0)
        private set
    var playing by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    fun prepare(file: File) {
        try {
            val created = MediaPlayer()
            // Assigned before setup so that a failure in any later step lets fail() release this
            // player.
            player = created
            created.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            created.setDataSource(file.absolutePath)
            created.setOnPreparedListener { duration = it.duration }
            // Setting position to duration makes the next play restart from zero.
            created.setOnCompletionListener { playing = false; position = duration }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            created.setOnErrorListener { _, _, _ -> fail(); true }
            created.prepareAsync()
        } catch (_: Exception) { fail() }
    }

    fun play() = withPlayer {
        if (position >= duration) seek(0)
        it.start()
        playing = true
    }

    fun pause() {
        // Records where playback stopped so the UI keeps showing it.
        if (playing) withPlayer { it.pause(); playing = false; position = it.currentPosition }
    }

    fun seek(millis: Int) = withPlayer {
        it.seekTo(millis.toLong(), MediaPlayer.SEEK_CLOSEST)
        position = millis
    }

    fun refreshPosition() = withPlayer { position = it.currentPosition }

    private inline fun withPlayer(operation: (MediaPlayer) -> Unit) {
        val created = player ?: return
        // Calls made before preparation finishes, or after release, are ignored.
        if (duration <= 0) return
        try { operation(created) } catch (_: IllegalStateException) { fail() }
    }

    private fun fail() { release(); failed = true }

    fun release() {
        player?.release()
        player = null
        playing = false
        duration = 0
        position = 0
    }
}
