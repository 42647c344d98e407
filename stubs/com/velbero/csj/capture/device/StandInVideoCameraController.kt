/*
 * Stand-in video camera, not a camera: Robolectric has no camera frames, so this plain
 * VideoCameraController lets the video path run on from the recording's start. start records two
 * seconds of small H.264 and AAC samples through MediaMuxer into the capture file (StandInMediaMuxer
 * writes the MP4 and tells Robolectric's media shadows what it holds) and hands back a CameraX
 * Recording. It sends the listener, on the main thread, the events CameraX sends: Start at once,
 * Status every tick while the Recording is open, and Finalize once it has been stopped. CameraX
 * builds these events and recordings only inside its own package, so they are made here through
 * camera-video's package-private factories.
 */
package com.velbero.csj.capture.device

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import com.velbero.csj.data.files.LocalVideoCapture
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StandInVideoCameraController : VideoCameraController {
    override val frontFacing: Boolean = false
    override val canFlip: Boolean = false
    override val canTorch: Boolean = false
    override val torchEnabled: StateFlow<Boolean> = MutableStateFlow(false)
    override val qualityLabel: String? = null
    private val main = Handler(Looper.getMainLooper())
    private var nextId = 1L

    override fun setTorch(enabled: Boolean) = Unit

    override fun start(
        capture: LocalVideoCapture,
        dark: Boolean,
        listener: (VideoRecordEvent) -> Unit,
    ): Recording {
        val options = FileOutputOptions.Builder(capture.file).build()
        record(capture.file)
        val recording = construct(
            Recording::class.java,
            arrayOf(Recorder::class.java, Long::class.javaPrimitiveType!!, OutputOptions::class.java, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!),
            Recorder.Builder().build(), nextId++, options, false, false,
        )
        val startedAt = SystemClock.uptimeMillis()
        main.post { listener(event("start", options, stats(0L, capture.file))) }
        main.postDelayed(object : Runnable {
            override fun run() {
                val elapsedNanos = (SystemClock.uptimeMillis() - startedAt) * 1_000_000L
                if (!recording.isClosed) {
                    listener(event("status", options, stats(elapsedNanos, capture.file)))
                    main.postDelayed(this, TICK_MILLIS)
                    return
                }
                val results = object : OutputResults() {
                    override fun getOutputUri(): Uri = Uri.fromFile(capture.file)
                }
                listener(
                    callStatic(
                        VideoRecordEvent::class.java,
                        "finalize",
                        arrayOf(OutputOptions::class.java, RecordingStats::class.java, OutputResults::class.java),
                        options, stats(elapsedNanos, capture.file), results,
                    ) as VideoRecordEvent,
                )
            }
        }, TICK_MILLIS)
        return recording
    }

    override fun release(capture: LocalVideoCapture) = Unit

    override suspend fun saveGalleryFrame(): Uri? = null

    private fun event(name: String, options: OutputOptions, stats: RecordingStats): VideoRecordEvent =
        callStatic(
            VideoRecordEvent::class.java,
            name,
            arrayOf(OutputOptions::class.java, RecordingStats::class.java),
            options, stats,
        ) as VideoRecordEvent

    private fun stats(elapsedNanos: Long, file: File): RecordingStats {
        val audio = callStatic(
            AudioStats::class.java,
            "of",
            arrayOf(Int::class.javaPrimitiveType!!, Throwable::class.java, Double::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!),
            AudioStats.AUDIO_STATE_ACTIVE, null, 0.0, 0L,
        )
        return callStatic(
            RecordingStats::class.java,
            "of",
            arrayOf(Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!, AudioStats::class.java),
            elapsedNanos, file.length(), audio,
        ) as RecordingStats
    }

    companion object {
        private const val TICK_MILLIS = 100L
        private const val DURATION_MILLIS = 2_000

        private fun callStatic(owner: Class<*>, name: String, types: Array<Class<*>>, vararg args: Any?): Any? =
            owner.getDeclaredMethod(name, *types).apply { isAccessible = true }.invoke(null, *args)

        private fun <T> construct(owner: Class<T>, types: Array<Class<*>>, vararg args: Any?): T =
            owner.getDeclaredConstructor(*types).apply { isAccessible = true }.newInstance(*args)

        /** A video and an audio sample of a few bytes every 40 ms, from 0 to DURATION_MILLIS. */
        fun record(file: File) = FileOutputStream(file).use { out ->
            val muxer = MediaMuxer(out.fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val video = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
            val audio = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1))
            muxer.start()
            val sample = ByteBuffer.wrap(ByteArray(16) { it.toByte() })
            for (timeMillis in 0..DURATION_MILLIS step 40) {
                val info = MediaCodec.BufferInfo().apply { set(0, 16, timeMillis * 1_000L, 0) }
                muxer.writeSampleData(video, sample, info)
                muxer.writeSampleData(audio, sample, info)
            }
            muxer.stop()
            muxer.release()
        }
    }
}
