/*
 * Stand-in video camera, not a camera: Robolectric has no camera frames, so this plain
 * VideoCameraController lets the video path run on from the recording's start. start writes a
 * small MP4 of its own (ftyp, a moov holding an mvhd, and a non-empty mdat) into the capture file
 * and hands back a CameraX Recording. It sends the listener, on the main thread, the events CameraX
 * sends: Start at once, Status every tick while the Recording is open, and Finalize once it has
 * been stopped. CameraX builds these events and recordings only inside its own package, so they
 * are made here through camera-video's package-private factories.
 */
package com.velbero.csj.capture.device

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
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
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
        capture.file.writeBytes(mp4(DURATION_MILLIS))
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

    private companion object {
        const val TICK_MILLIS = 100L
        const val DURATION_MILLIS = 2_000

        fun callStatic(owner: Class<*>, name: String, types: Array<Class<*>>, vararg args: Any?): Any? =
            owner.getDeclaredMethod(name, *types).apply { isAccessible = true }.invoke(null, *args)

        fun <T> construct(owner: Class<T>, types: Array<Class<*>>, vararg args: Any?): T =
            owner.getDeclaredConstructor(*types).apply { isAccessible = true }.newInstance(*args)

        /** ftyp, moov with a movie header (time scale 1000), and an mdat of a few bytes. */
        fun mp4(durationMillis: Int): ByteArray {
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply {
                box("ftyp", "isom".encodeToByteArray() + int(0x200) + "isomiso2avc1mp41".encodeToByteArray())
                val header = ByteArrayOutputStream().also { body ->
                    DataOutputStream(body).apply {
                        writeInt(0) // version and flags
                        writeInt(0) // creation time
                        writeInt(0) // modification time
                        writeInt(1_000) // time scale
                        writeInt(durationMillis)
                        writeInt(0x00010000) // rate 1.0
                        writeShort(0x0100) // volume 1.0
                        write(ByteArray(10))
                        listOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::writeInt)
                        write(ByteArray(24))
                        writeInt(2) // next track id
                    }
                }.toByteArray()
                val mvhd = ByteArrayOutputStream().also { DataOutputStream(it).box("mvhd", header) }.toByteArray()
                box("moov", mvhd)
                box("mdat", ByteArray(64) { it.toByte() })
            }
            return out.toByteArray()
        }

        fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

        fun DataOutputStream.box(type: String, payload: ByteArray) {
            writeInt(8 + payload.size)
            write(type.encodeToByteArray())
            write(payload)
        }
    }
}
