/*
 * Plays a video file inside a composable. A PlaybackTexture view reports PlaybackState changes
 * through its callback, and a polling loop copies its position into state while it plays. A
 * SeekBar shows that position and sends the user's drags back as seeks. The factory stores the
 * texture in shared state, so the button, the seek listener and the lifecycle observer only reach
 * it after the view is first created.
 */
package com.velbero.csj.evidence

import android.widget.SeekBar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.delay

@Composable
fun EvidenceVideoPreview(file: File, label: String = "录像") {
    // Keying on the file drops all remembered state and both views when the file changes, so a new
    // video starts with a fresh texture and position zero.
    key(file) {
        val lifecycleOwner = LocalLifecycleOwner.current
        val lifecycle = lifecycleOwner.lifecycle
        val textureState = remember { mutableStateOf<PlaybackTexture?>(null) }
        val state = remember {
            mutableStateOf(PlaybackState())
        }
        val position = remember { mutableIntStateOf(0) }
        val texture = textureState.value
        val playing = state.value.playing
        // Polls the playback position while the video is playing.
        LaunchedEffect(texture, playing) {
            // Reads state.value instead of the captured flag, so the loop ends as soon as playback
            // stops. Restarting on texture also begins polling once the view appears.
            while (state.value.playing) {
                position.intValue = textureState.value?.position ?: 0
                delay(250)
            }
        }
        // Keyed on texture because the first composition runs before the factory stores it.
        // Without re-running, current would stay null and ON_STOP would pause nothing.
        DisposableEffect(lifecycle, texture) {
            val current = textureState.value
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) current?.pause()
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        Column {
            AndroidView(
                factory = { context ->
                    PlaybackTexture(context, file, label) { state.value = it }.also {
                        textureState.value = it
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp)
                    .background(Color.Black),
                onReset = null,
                onRelease = PlaybackTexture::release
            )
            // On failure the button and seek bar are skipped, while the video view above stays
            // composed.
            if (state.value.failed) {
                BasicText(text = "无法播放$label")
                return@Column
            }
            // A duration of zero means no length has been reported yet, so the button stays
            // disabled until one arrives.
            Action(
                label = (if (state.value.playing) "暂停" else "播放") + label,
                enabled = state.value.duration > 0,
                onClick = { textureState.value?.toggle() }
            )
            // The update block re-runs when state or position change. This keeps the bar's max and
            // thumb in step, so each 250 ms poll moves the thumb.
            AndroidView(
                factory = { context ->
                    SeekBar(context).apply {
                        contentDescription = label + "播放进度"
                    }.also {
                        it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(
                                seekBar: SeekBar,
                                progress: Int,
                                fromUser: Boolean
                            ) {
                                // Setting progress from update also fires this listener, with
                                // fromUser false. Only user drags seek, so those updates do not
                                // loop back into seeks.
                                if (fromUser) {
                                    position.intValue = progress
                                    textureState.value?.seek(progress)
                                }
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

                            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                        })
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                update = {
                    it.max = state.value.duration
                    it.progress = position.intValue
                    it.isEnabled = state.value.duration > 0
                }
            )
        }
    }
}
