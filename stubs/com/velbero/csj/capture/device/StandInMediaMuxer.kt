/*
 * STAND-IN for the device's MP4 muxer. Robolectric's own MediaMuxer shadow copies the sample bytes
 * into a file it opened by path: it cannot write to a descriptor that the app opened, and what it
 * writes is no MP4. This shadow keeps each track's format and samples, and on stop writes an MP4
 * to the muxer's descriptor: ftyp, a moov whose movie header carries the duration (the latest
 * sample time), and an mdat with the samples. Robolectric's retriever and extractor cannot parse
 * MP4, so it then tells them what a device reads from that file: its MIME type, duration, whether
 * it has video and audio, and each track with its samples, kept under what the file holds: a read
 * through a descriptor of the file or of a copy of it, or by path (StandInMediaPathReads.kt), finds
 * them whatever the file's name. Registered for every test in robolectric.properties.
 */
package com.velbero.csj.capture.device

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(MediaMuxer::class)
class StandInMediaMuxer {
    private class Output(val descriptor: FileDescriptor) {
        val formats = mutableListOf<MediaFormat>()
        val samples = mutableListOf<Pair<Int, ByteArray>>()
        var durationUs = 0L
    }

    companion object {
        private val outputs = ConcurrentHashMap<Long, Output>()
        private val nextId = AtomicLong()

        @JvmStatic
        @Implementation
        fun nativeSetup(fd: FileDescriptor, format: Int): Long =
            nextId.incrementAndGet().also { outputs[it] = Output(fd) }

        @JvmStatic
        @Implementation
        fun nativeAddTrack(nativeObject: Long, keys: Array<String>, values: Array<Any>): Int {
            val formats = outputs.getValue(nativeObject).formats
            formats += ReflectionHelpers.callConstructor(
                MediaFormat::class.java,
                ClassParameter.from(Map::class.java, keys.zip(values).toMap()),
            )
            return formats.size - 1
        }

        @JvmStatic
        @Implementation
        fun nativeWriteSampleData(
            nativeObject: Long,
            trackIndex: Int,
            byteBuf: ByteBuffer,
            offset: Int,
            size: Int,
            presentationTimeUs: Long,
            flags: Int,
        ) {
            val bytes = ByteArray(size)
            byteBuf.duplicate().apply { position(offset) }.get(bytes)
            val output = outputs.getValue(nativeObject)
            output.samples += trackIndex to bytes
            output.durationUs = maxOf(output.durationUs, presentationTimeUs)
        }

        @JvmStatic
        @Implementation
        fun nativeStop(nativeObject: Long) {
            val output = checkNotNull(outputs.remove(nativeObject)) { "Muxer was not started" }
            val durationMillis = output.durationUs / 1_000L
            val mp4 = mp4(durationMillis, output.formats.size, output.samples.map { it.second })
            // The descriptor stays open: the one who opened it closes it.
            FileOutputStream(output.descriptor).write(mp4)
            val mimes = output.formats.map { it.getString(MediaFormat.KEY_MIME).orEmpty() }
            val source = DataSource.toDataSource(contentKey(mp4))
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMillis")
            if (mimes.any { it.startsWith("video/") }) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
            }
            if (mimes.any { it.startsWith("audio/") }) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            }
            output.formats.forEachIndexed { track, format ->
                val samples = output.samples.filter { it.first == track }.map { it.second }
                ShadowMediaExtractor.addTrack(source, format, samples.fold(ByteArray(0), ByteArray::plus))
            }
            // A descriptor is read by what it holds, so a copy of the file reads the same.
            DataSource.setFileDescriptorTransform { descriptor, offset ->
                runCatching { contentKey(File(pathOf(descriptor)).readBytes()) }.getOrNull()?.takeIf { offset == 0L }
                    ?: "$descriptor@$offset"
            }
        }

        private fun contentKey(bytes: ByteArray): String =
            "mp4:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** The file a descriptor of this process is open on. */
        private fun pathOf(descriptor: FileDescriptor): String =
            File("/proc/self/fd/" + ReflectionHelpers.getField<Int>(descriptor, "fd")).canonicalPath

        /** ftyp, moov with a movie header (time scale 1000), and an mdat with the samples. */
        private fun mp4(durationMillis: Long, tracks: Int, samples: List<ByteArray>): ByteArray {
            val out = ByteArrayOutputStream()
            DataOutputStream(out).apply {
                box("ftyp", "isom".encodeToByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2avc1mp41".encodeToByteArray())
                val header = ByteArrayOutputStream().also { body ->
                    DataOutputStream(body).apply {
                        writeInt(0) // version and flags
                        writeInt(0) // creation time
                        writeInt(0) // modification time
                        writeInt(1_000) // time scale
                        writeInt(durationMillis.toInt())
                        writeInt(0x00010000) // rate 1.0
                        writeShort(0x0100) // volume 1.0
                        write(ByteArray(10))
                        listOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).forEach(::writeInt)
                        write(ByteArray(24))
                        writeInt(tracks + 1) // next track id
                    }
                }.toByteArray()
                box("moov", ByteArrayOutputStream().also { DataOutputStream(it).box("mvhd", header) }.toByteArray())
                box("mdat", samples.fold(ByteArray(0), ByteArray::plus))
            }
            return out.toByteArray()
        }

        private fun DataOutputStream.box(type: String, payload: ByteArray) {
            writeInt(8 + payload.size)
            write(type.encodeToByteArray())
            write(payload)
        }
    }
}
