/*
 * Sits between the video encoder, an optional audio encoder and a CodecMuxerSink, starting the
 * sink only once every included track has reported its format. Until then, payload samples are
 * copied into per-track pending lists under a shared byte cap, and start flushes them video first.
 * Timestamps are rebased to each track's first payload sample and must not go backwards. finish
 * requires media and an ended stream on every track, then close stops and releases the sink
 * exactly once.
 */
package com.velbero.csj.capture.screen

import android.media.MediaCodec

internal class CodecMuxerCoordinator<F : Any>(
    includeAudio: Boolean,
    private val sink: CodecMuxerSink<F>,
    private val onFirstVideoSample: () -> Unit,
    private val maxPendingBytes: Int = 8 * 1024 * 1024,
) {
    private val tracks = linkedMapOf<CodecTrack, TrackState>(CodecTrack.VIDEO to TrackState())
    private var started = false
    private var closed = false
    private var firstVideoAnnounced = false
    private var pendingBytes = 0

    init {
        if (includeAudio) tracks[CodecTrack.AUDIO] = TrackState()
        require(maxPendingBytes >= 0) { "Pending sample limit must not be negative" }
    }

    fun onFormat(track: CodecTrack, format: F) {
        checkOpen()
        val state = requiredTrack(track)
        // Each track gets exactly one addTrack call, and formats arriving after start are rejected
        // because the muxer cannot add tracks at that point.
        check(state.muxerIndex == null) { "Track format was already received" }
        check(!started) { "Muxer track formats cannot change after start" }
        val index = sink.addTrack(format)
        check(index >= 0) { "Muxer returned an invalid track index" }
        state.muxerIndex = index
        // The sink starts when the last missing format arrives, and buffered samples are written
        // right away so they come before any later sample.
        if (tracks.values.all { it.muxerIndex != null }) {
            sink.start()
            started = true
            flushPending()
        }
    }

    fun onSample(track: CodecTrack, sample: CodecSample) {
        checkOpen()
        val state = requiredTrack(track)
        check(!state.ended) { "Sample received after stream end" }
        // Empty buffers and codec-config buffers are never written, but they can still carry the
        // end-of-stream flag.
        val carriesPayload =
            sample.data.isNotEmpty() && sample.flags and CODEC_CONFIG == 0
        if (carriesPayload) {
            state.lastTimeUs?.let { previous ->
                check(sample.timeUs >= previous) { "Track timestamp moved backwards" }
            }
            // Example: if the first payload is at 5_000_000 us, a later one at 5_040_000 us is
            // written as 40_000 us.
            val first = state.firstTimeUs ?: sample.timeUs
            val adjusted = try {
                Math.subtractExact(sample.timeUs, first)
            } catch (error: ArithmeticException) {
                throw IllegalStateException("Track timestamp exceeds the supported duration", error)
            }
            if (!started) {
                // The subtraction form avoids overflow; with a cap of 100 and 80 bytes already
                // pending, a 30-byte sample fails.
                check(sample.data.size <= maxPendingBytes - pendingBytes) {
                    "Pending media sample limit exceeded"
                }
            }
            // The payload is copied so the caller can reuse its buffer once this call returns.
            val output = sample.copy(data = sample.data.copyOf(), timeUs = adjusted)
            if (started) {
                sink.writeSample(checkNotNull(state.muxerIndex), output)
            } else {
                state.pending += output
                pendingBytes += output.data.size
            }
            state.firstTimeUs = first
            state.lastTimeUs = sample.timeUs
            state.hasSample = true
        }
        if (sample.flags and END_OF_STREAM != 0) state.ended = true
        // The callback fires once, on the first video payload, whether that payload is written or
        // buffered.
        if (carriesPayload && track == CodecTrack.VIDEO && !firstVideoAnnounced) {
            firstVideoAnnounced = true
            onFirstVideoSample()
        }
    }

    fun finish() {
        checkOpen()
        check(started) { "Cannot finish before all required formats arrive" }
        check(hasRequiredSamples) { "Cannot finish without media on every required track" }
        check(allStreamsEnded) { "Cannot finish before every required stream ends" }
        close()
    }

    fun close() {
        if (closed) return
        closed = true
        val shouldStop = started
        started = false
        clearPending()
        // stop is only called on a started sink, while release runs on every path, including after
        // a failed stop.
        if (shouldStop) {
            try {
                sink.stop()
            } catch (error: Throwable) {
                // Release even when stopping fails, keeping the stop failure as the primary error.
                try {
                    sink.release()
                } catch (releaseError: Throwable) {
                    // The identity check matters because addSuppressed throws if a throwable is
                    // asked to suppress itself.
                    if (error !== releaseError) error.addSuppressed(releaseError)
                }
                throw error
            }
        }
        sink.release()
    }

    val hasRequiredSamples: Boolean
        get() = tracks.values.all { it.hasSample }

    val allStreamsEnded: Boolean
        get() = tracks.values.all { it.ended }

    val anyStreamEnded: Boolean
        get() = tracks.values.any { it.ended }

    val muxerStarted: Boolean
        get() = started

    private fun checkOpen() {
        check(!closed) { "Muxer coordinator is closed" }
    }

    private fun requiredTrack(track: CodecTrack): TrackState =
        tracks[track] ?: error("Track is not included in this recording")

    private fun flushPending() {
        try {
            for (state in tracks.values) for (sample in state.pending) {
                sink.writeSample(checkNotNull(state.muxerIndex), sample)
            }
        } finally {
            clearPending()
        }
    }

    private fun clearPending() {
        tracks.values.forEach { it.pending.clear() }
        pendingBytes = 0
    }

    private class TrackState {
        var muxerIndex: Int? = null
        var firstTimeUs: Long? = null
        var lastTimeUs: Long? = null
        var hasSample: Boolean = false
        var ended: Boolean = false
        val pending = mutableListOf<CodecSample>()
    }

    private companion object {
        const val END_OF_STREAM = MediaCodec.BUFFER_FLAG_END_OF_STREAM
        const val CODEC_CONFIG = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
    }
}
