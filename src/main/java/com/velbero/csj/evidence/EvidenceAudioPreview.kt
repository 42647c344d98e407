/*
 * Plays one local audio file inside a Compose screen, with a play/pause action, a native SeekBar
 * and an elapsed/total time label. An AudioPlayback object holds the state. A DisposableEffect
 * calls prepare for the file and release when it leaves. Lifecycle stop and a false enabled flag
 * both call pause, and a polling loop calls refreshPosition while playing. The UI reads playing,
 * duration, position and failed from it, and user drags on the SeekBar are passed to seek.
 */
package com.velbero.csj.evidence

import android.widget.SeekBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun EvidenceAudioPreview(
    file: File,
    enabled: Boolean,
) {
    // A new file gets its own playback state.
    key(file) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // Created once per key block, so the dispose step below is what releases an instance when
        // its file changes or the preview leaves composition.
        val playback = remember { AudioPlayback() }

        // The observer is removed before release, so an ON_STOP arriving afterwards can't call
        // pause on a released player.
        DisposableEffect(lifecycle, playback) {
            playback.prepare(file)
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) playback.pause()
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
                playback.release()
            }
        }

        // Runs only when enabled changes: turning it off pauses, but turning it back on does not
        // resume.
        LaunchedEffect(enabled) {
            if (!enabled) playback.pause()
        }

        // Restarts each time playing changes value; while true it calls refreshPosition every 250
        // ms, and a change to false cancels the loop.
        LaunchedEffect(playback.playing) {
            while (playback.playing) {
                playback.refreshPosition()
                delay(250)
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (playback.failed) {
                BasicText("无法播放本机录音")
            } else {
                // A zero duration keeps both the button and the SeekBar disabled, even when
                // enabled is true.
                val ready = enabled && playback.duration > 0
                Action(
                    label = if (playback.playing) "暂停录音" else "播放录音",
                    enabled = ready,
                    onClick = {
                        if (playback.playing) playback.pause() else playback.play()
                    },
                )
                // factory runs once per key block, so the listener keeps this block's playback;
                // update reruns on recomposition to push duration, position and ready into the
                // view.
                AndroidView(
                    factory = { context ->
                        SeekBar(context).apply {
                            contentDescription = "录音播放进度"
                            setOnSeekBarChangeListener(
                                object : SeekBar.OnSeekBarChangeListener {
                                    override fun onProgressChanged(
                                        view: SeekBar,
                                        progress: Int,
                                        fromUser: Boolean,
                                    ) {
                                        // update also sets progress, which calls this with
                                        // fromUser false; the guard stops those programmatic sets
                                        // from seeking back.
                                        if (fromUser) playback.seek(progress)
                                    }

                                    override fun onStartTrackingTouch(view: SeekBar) = Unit

                                    override fun onStopTrackingTouch(view: SeekBar) = Unit
                                },
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    update = { seekBar ->
                        seekBar.max = playback.duration
                        seekBar.progress = playback.position
                        seekBar.isEnabled = ready
                    },
                )
                BasicText("${playbackTime(playback.position)} / ${playbackTime(playback.duration)}")
            }
        }
    }
}

private fun playbackTime(milliseconds: Int): String {
    // Truncates to whole seconds: 125_999 ms gives 125 s and "02:05"; minutes are not capped, so
    // 6_000_000 ms gives "100:00".
    val seconds = milliseconds / 1_000
    return "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
}
