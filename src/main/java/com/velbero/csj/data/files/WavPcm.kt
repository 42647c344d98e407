/*
 * Builds and checks the fixed 44-byte header of 16 kHz, mono, 16-bit PCM WAV files. header
 * produces the exact bytes for a given PCM length. readDurationMillis reuses it: it validates the
 * total length, reads the first 44 bytes from the stream and requires them to match the header
 * that length would produce. Any other format, extra chunk or size mismatch is rejected with
 * LocalMaterialFailure.
 */
package com.velbero.csj.data.files

import com.velbero.csj.data.LocalMaterialFailure
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavPcm {
    const val SAMPLE_RATE_HZ = 16_000
    const val CHANNELS = 1
    const val BYTES_PER_SAMPLE = 2
    const val HEADER_BYTES = 44

    fun header(pcmBytes: Long): ByteArray {
        // PCM length must hold whole two-byte frames and stay within MAX_PCM_BYTES so the RIFF
        // size field cannot exceed 32 bits.
        require(pcmBytes in 0..MAX_PCM_BYTES && pcmBytes % FRAME_BYTES.toLong() == 0L) { "PCM 数据长度无效" }
        val byteRate = SAMPLE_RATE_HZ * CHANNELS * BYTES_PER_SAMPLE
        val blockAlign = CHANNELS * BYTES_PER_SAMPLE
        return ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".encodeToByteArray()).putInt((RIFF_OVERHEAD + pcmBytes).toInt())
            .put("WAVE".encodeToByteArray()).put("fmt ".encodeToByteArray()).putInt(16)
            .putShort(1).putShort(CHANNELS.toShort()).putInt(SAMPLE_RATE_HZ).putInt(byteRate)
            .putShort(blockAlign.toShort()).putShort((BYTES_PER_SAMPLE * 8).toShort())
            .put("data".encodeToByteArray()).putInt(pcmBytes.toInt()).array()
    }

    fun readDurationMillis(input: InputStream, totalBytes: Long): Long {
        // Requires at least one frame of audio after the header.
        if (totalBytes !in (HEADER_BYTES + FRAME_BYTES).toLong()..(HEADER_BYTES + MAX_PCM_BYTES)) {
            throw LocalMaterialFailure("录音 WAV 文件长度无效")
        }
        val pcmBytes = totalBytes - HEADER_BYTES
        if (pcmBytes % FRAME_BYTES.toLong() != 0L) throw LocalMaterialFailure("录音 WAV 缺少完整采样帧")
        val fileHeader = ByteArray(HEADER_BYTES).also { bytes ->
            try {
                DataInputStream(input).readFully(bytes)
            } catch (cause: IOException) {
                throw LocalMaterialFailure("无法读取录音 WAV 文件头", cause)
            }
        }
        // Byte-for-byte comparison rejects any header whose fields or sizes differ from the
        // expected one.
        if (!fileHeader.contentEquals(header(pcmBytes))) throw LocalMaterialFailure("录音 WAV 格式或文件头长度无效")
        // Frames to milliseconds, rounded up: pcmBytes 2 gives 1 frame, (1000 + 15999) / 16000 = 1
        // ms; 32000 bytes gives exactly 1000 ms.
        return (pcmBytes / FRAME_BYTES * 1_000 + SAMPLE_RATE_HZ - 1) / SAMPLE_RATE_HZ
    }

    private const val FRAME_BYTES = CHANNELS * BYTES_PER_SAMPLE
    private const val RIFF_OVERHEAD = HEADER_BYTES - 8

    // Largest even PCM length whose RIFF chunk size still fits in an unsigned 32-bit field.
    const val MAX_PCM_BYTES = 4_294_967_258L
}
