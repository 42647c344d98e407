/*
 * STAND-IN for the device's media player reading a file's length. Robolectric's MediaPlayer knows
 * a file only when a test tells it; a device's player reads the length from the file it is set to.
 * This shadow does that on setDataSource(path): a WAV's length from its header (data size ÷ byte
 * rate), an MP4's from its movie header, such as StandInMediaMuxer writes. Everything else is
 * Robolectric's player. Registered for every test in robolectric.properties.
 */
package com.velbero.csj.evidence

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class StandInMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        // Robolectric's player looks its source up in a table: the entry is read from the file's
        // bytes each time a player is set to it, so the length is what the file holds then.
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(lengthMillis(File(path).readBytes()).toInt(), 0))
        super.setDataSource(path)
    }

    private fun lengthMillis(bytes: ByteArray): Long {
        val buffer = ByteBuffer.wrap(bytes)
        fun type(at: Int) = bytes.decodeToString(at, at + 4)
        if (bytes.size >= 12 && type(0) == "RIFF" && type(8) == "WAVE") {
            // RIFF chunks: a type, a little-endian size, the payload and a pad byte to an even size.
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            var byteRate = 0L
            var at = 12
            while (at + 8 <= bytes.size) {
                val size = buffer.getInt(at + 4).toUInt().toLong()
                when (type(at)) {
                    "fmt " -> byteRate = buffer.getInt(at + 16).toUInt().toLong()
                    "data" -> if (byteRate > 0) return size * 1_000L / byteRate
                }
                at += (8 + size + size % 2).toInt()
            }
        } else {
            // MP4 boxes: a big-endian size that counts its own header, a type and the payload.
            fun payload(type: String, within: IntRange): IntRange? {
                var at = within.first
                while (at + 8 <= within.last + 1) {
                    val size = buffer.getInt(at)
                    if (size < 8) return null
                    if (type(at + 4) == type) return at + 8 until at + size
                    at += size
                }
                return null
            }
            val header = payload("moov", bytes.indices)?.let { payload("mvhd", it) }
            if (header != null) {
                val longFields = buffer.get(header.first).toInt() == 1
                val timeScale = buffer.getInt(header.first + if (longFields) 20 else 12).toLong()
                val duration = if (longFields) buffer.getLong(header.first + 24) else buffer.getInt(header.first + 16).toUInt().toLong()
                if (timeScale > 0) return duration * 1_000L / timeScale
            }
        }
        throw IOException("The file holds no media length")
    }
}
