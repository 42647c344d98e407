/*
 * STAND-IN for the device's screen projection and hardware encoder, which Robolectric does not
 * have. It shadows ProjectionRecording.start (tests enable it with @Config(shadows = ...,
 * instrumentedPackages = ["com.velbero.csj.capture.screen"])): instead of acquiring the
 * projection, mirroring the screen and encoding its frames, it picks the recording size the
 * recording's own way, writes a small valid MP4 (ftyp, moov, mdat) of durationMillis as the
 * output, tells Robolectric's media shadows what that file holds (they cannot parse MP4), and
 * reports the recording as started, as the first encoded frame would. Stopping, checking and
 * publishing the file, and handing it on as the finished capture, stay ProjectionRecording's own.
 */
package com.velbero.csj.capture.screen

import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.SystemClock
import java.io.DataOutputStream
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@Implements(ProjectionRecording::class, isInAndroidSdk = false)
class StandInProjectionOutput {
    @RealObject
    private lateinit var recording: ProjectionRecording

    @Implementation
    fun start(@Suppress("UNUSED_PARAMETER") consent: Intent) {
        val worker = ReflectionHelpers.getField<Handler>(recording, "worker")
        worker.post {
            ReflectionHelpers.setField(
                recording,
                "selectedSize",
                ReflectionHelpers.callInstanceMethod<CodecVideoSize>(recording, "recordingSize"),
            )
            write(recording.capture.file, durationMillis)
            val started = SystemClock.elapsedRealtime()
            ReflectionHelpers.setField(recording, "startedAt", started)
            ReflectionHelpers.getField<(Long) -> Unit>(recording, "onStarted")(started)
        }
    }

    companion object {
        /** The length of the recordings the stand-in makes. */
        @JvmStatic
        var durationMillis = 2_000L

        private fun write(file: File, durationMillis: Long) {
            val frame = ByteArray(64) { it.toByte() }
            DataOutputStream(file.outputStream()).use { out ->
                fun box(type: String, payload: ByteArray) {
                    out.writeInt(8 + payload.size)
                    out.writeBytes(type)
                    out.write(payload)
                }
                box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0))
                box("moov", ByteArray(8))
                box("mdat", frame)
            }
            val source = DataSource.toDataSource(file.absolutePath)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMillis")
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280), frame)
        }
    }
}
