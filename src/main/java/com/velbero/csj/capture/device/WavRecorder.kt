/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a newly created file and later fills in
 * its WAV header. record opens the device and the file, gives start and release actions to the
 * AudioStopSignal, then runs collect until a stop is requested and returns the frame count.
 * publish must then be called with that count to write the 44-byte header and flush the file.
 * Progress reports run on the main dispatcher and carry the running frame count and the peak
 * amplitude seen since the previous report.
 */
package com.velbero.csj.capture.device

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.velbero.csj.capture.AudioStopSignal
import com.velbero.csj.data.files.LocalAudioCapture
import com.velbero.csj.data.files.WavPcm
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
internal object WavRecorder {
    /**
     * At 16000 Hz, 320 samples is 20 ms of audio per read.
     */
    private const val SAMPLES_PER_READ = 320
    private const val PROGRESS_INTERVAL_MILLIS = 100L
    private const val CAPTURE_CHECK_MILLIS = 250L

    suspend fun record(
        capture: LocalAudioCapture,
        stop: AudioStopSignal,
        onProgress: (frames: Long, peakAmplitude: Int) -> Unit,
    ): Long = withContext(Dispatchers.IO) {
        // When a stop is already pending, no device or file is opened; publish would reject the
        // resulting count of 0.
        if (stop.stopRequested) return@withContext 0L

        val minimumBufferSize = AudioRecord.getMinBufferSize(
            WavPcm.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a non-positive error code when this rate, channel layout or
        // encoding is unsupported.
        if (minimumBufferSize <= 0) throw IOException("录音设备不支持所需的采样格式。")

        // The buffer is at least 640 bytes, so one full 320-sample read always fits.
        val microphone = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            WavPcm.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            max(minimumBufferSize, SAMPLES_PER_READ * 2),
        )
        try {
            if (microphone.state != AudioRecord.STATE_INITIALIZED) {
                throw IOException("无法初始化麦克风。")
            }

            // The first 44 bytes stay reserved for the WAV header, which is
            // written by publish once the frame count is known.
            FileChannel
                .open(
                    capture.file.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                ).use { audioFile ->
                    audioFile.position(WavPcm.HEADER_BYTES.toLong())
                    // If attach returns false, no samples are collected and record reports 0
                    // frames.
                    if (
                        !stop.attach(
                            start = {
                                microphone.startRecording()
                                if (microphone.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                                    throw IOException("麦克风无法开始录音。")
                                }
                            },
                            onStop = { stopMicrophone(microphone) },
                        )
                    ) {
                        return@withContext 0L
                    }
                    // This zero report reaches the caller before the first blocking read.
                    withContext(Dispatchers.Main.immediate) { onProgress(0, 0) }
                    // collect's frame count becomes the value of use, the try block and record
                    // itself.
                    collect(microphone, Channels.newOutputStream(audioFile), stop, onProgress)
                }
        } finally {
            // Detaching comes first; the nested finally releases the recorder even if stopping it
            // throws.
            stop.detach()
            try {
                stopMicrophone(microphone)
            } finally {
                microphone.release()
            }
        }
    }

    suspend fun publish(
        capture: LocalAudioCapture,
        frames: Long,
    ) = withContext(Dispatchers.IO) {
        if (frames <= 0) throw IOException("未采集到音频。")
        // Each mono frame is two bytes, so 16000 frames gives 32000 data bytes and an expected
        // file size of 32044.
        val dataBytes = frames * 2
        FileChannel
            .open(
                capture.file.toPath(),
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { audioFile ->
                if (audioFile.size() != WavPcm.HEADER_BYTES + dataBytes) {
                    throw IOException("录音文件大小与采样帧数不一致。")
                }
                // The fresh channel starts at position 0, so the header fills exactly the reserved
                // gap; force(true) flushes both content and metadata.
                Channels.newOutputStream(audioFile).write(WavPcm.header(dataBytes))
                audioFile.force(true)
            }
    }

    private suspend fun collect(
        microphone: AudioRecord,
        file: OutputStream,
        stop: AudioStopSignal,
        onProgress: (Long, Int) -> Unit,
    ): Long {
        val shortBuffer = ShortArray(SAMPLES_PER_READ)
        val byteBuffer = ByteArray(SAMPLES_PER_READ * 2)
        var frames = 0L
        var peakAmplitude = 0
        var lastProgressAt = SystemClock.elapsedRealtime()
        // Starting at 0 makes the first loop pass check the recording configuration.
        var nextCaptureCheckAt = 0L
        // Largest frame count whose 16-bit PCM data still fits a WAV header.
        val maxFrames = 2147483629L

        while (!stop.stopRequested && frames < maxFrames) {
            coroutineContext.ensureActive()
            // Clamping the last request keeps frames from ever passing maxFrames.
            val requestedFrames = minOf(
                shortBuffer.size.toLong(),
                maxFrames - frames,
            ).toInt()
            val readCount = microphone.read(shortBuffer, 0, requestedFrames, AudioRecord.READ_BLOCKING)
            // A stop issued during a blocking read can make read fail with
            // ERROR_INVALID_OPERATION; that case ends recording normally.
            if (readCount == AudioRecord.ERROR_INVALID_OPERATION && stop.stopRequested) break
            if (readCount < 0) throw IOException("系统麦克风采集已失效（错误 $readCount）。")
            // Samples read after a stop request are dropped rather than written.
            if (stop.stopRequested) break
            val now = SystemClock.elapsedRealtime()
            if (now >= nextCaptureCheckAt) {
                // Polling at a low rate avoids querying the recording
                // configuration for every audio block.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val configuration = microphone.activeRecordingConfiguration
                    if (configuration?.isClientSilenced == true) {
                        throw IOException("系统已暂停提供麦克风数据。")
                    }
                }
                nextCaptureCheckAt = now + CAPTURE_CHECK_MILLIS
            }

            // Samples are stored little-endian: -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
            for (index in 0 until readCount) {
                val sample = shortBuffer[index].toInt()
                byteBuffer[index * 2] = sample.toByte()
                byteBuffer[index * 2 + 1] = (sample shr 8).toByte()
                peakAmplitude = max(peakAmplitude, abs(sample))
            }
            file.write(byteBuffer, 0, readCount * 2)
            frames += readCount

            // peakAmplitude is reset after each report, so every report covers only the blocks
            // since the last one.
            if (now - lastProgressAt >= PROGRESS_INTERVAL_MILLIS) {
                withContext(Dispatchers.Main.immediate) { onProgress(frames, peakAmplitude) }
                peakAmplitude = 0
                lastProgressAt = now
            }
        }
        return frames
    }

    /**
     * This runs from the release action and again in record's finally, and the state check lets
     * the second call do nothing.
     */
    private fun stopMicrophone(microphone: AudioRecord) {
        try {
            if (microphone.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                microphone.stop()
            }
        } catch (cause: IllegalStateException) {
            Log.w("CsjAudio", "Microphone was already inactive", cause)
        }
    }

}
