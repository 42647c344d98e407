/*
 * Records the screen and, optionally, the microphone into an MP4 file using an H.264 encoder fed
 * from a Surface and an AAC encoder fed with 16-bit mono PCM at 44.1 kHz. The caller runs prepare,
 * then start, draws frames into inputSurface, and later calls stop; after start, all codec work
 * happens in pollCodecs, which reposts itself on the worker handler. Each poll feeds microphone
 * PCM, drains encoded output into a CodecMuxerCoordinator and asks CodecSessionLifecycle what to
 * do next. The stage field is updated before each risky step, so any failure is reported with the
 * stage where it happened. Every exit path goes through complete or rememberStartupFailure, which
 * release all resources exactly once.
 */
package com.velbero.csj.capture.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer

/** Owns the video-capable H.264/AAC/MP4 encoder session on one worker handler. */
internal class CodecScreenEncoder(
    private val context: Context,
    private val worker: Handler,
    private val microphone: Boolean,
    private val onFirstVideoSample: () -> Unit,
    private val onStopped: (Throwable?, ScreenRecordingStage) -> Unit,
) {
    /**
     * Pairs an error with the stage that was current when it was raised, so it can be reported
     * later from stop or complete.
     */
    private data class EncoderFailure(val error: Throwable, val stage: ScreenRecordingStage)

    /**
     * Adapts CodecSample to MediaMuxer; each sample is written as its whole byte array, from
     * offset 0 for its full length, with its own timestamp and flags.
     */
    private class AndroidMuxerSink(
        private val muxer: MediaMuxer,
    ) : CodecMuxerSink<MediaFormat> {
        override fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)
        override fun start() = muxer.start()
        override fun writeSample(trackIndex: Int, sample: CodecSample) {
            muxer.writeSampleData(
                trackIndex,
                ByteBuffer.wrap(sample.data),
                MediaCodec.BufferInfo().apply {
                    set(
                        0,
                        sample.data.size,
                        sample.timeUs,
                        sample.flags,
                    )
                },
            )
        }

        override fun stop() = muxer.stop()
        override fun release() = muxer.release()
    }

    /**
     * Codecs, surface, recorder and muxer stay null until prepare creates them, and are nulled
     * again by releaseResources.
     */
    private var videoCodec: MediaCodec? = null
    private var audioCodec: MediaCodec? = null
    private var surface: Surface? = null
    private var audioRecord: AudioRecord? = null
    private var muxer: CodecMuxerCoordinator<MediaFormat>? = null
    /**
     * Readable from outside so callers can see progress; it is also the stage attached to whatever
     * failure the next catch block reports.
     */
    var stage: ScreenRecordingStage = ScreenRecordingStage.SELECT_ENCODERS
        private set
    /**
     * The started flags record which components were really started, so releaseResources only
     * calls stop on those.
     */
    private var prepared = false
    private var videoStarted = false
    private var audioStarted = false
    private var microphoneStarted = false
    /**
     * Base timestamp in microseconds captured just before the microphone starts; audio timestamps
     * are this base plus the time covered by audioFrames.
     */
    private var audioStartUs = 0L
    private var audioFrames = 0L
    /**
     * Holds an input buffer index that was dequeued but not filled because the microphone had no
     * data yet, so the next feedAudio reuses it.
     */
    private var pendingAudioInput: Int? = null
    private var audioInputEos = false
    /**
     * PCM staging buffer sized to the recorder buffer in prepareAudio; it is reset to empty on
     * release.
     */
    private var pcm = ByteArray(0)
    private var resourcesReleased = false
    private var startupFailure: EncoderFailure? = null
    private val lifecycle = CodecSessionLifecycle()
    /**
     * A single Runnable instance, so worker.removeCallbacks(poll) can cancel any pending poll.
     */
    private val poll = Runnable { pollCodecs() }

    /**
     * Throws before prepare has created the surface or after releaseResources has cleared it.
     */
    val inputSurface: Surface
        get() = checkNotNull(surface) { "Video input surface is unavailable" }

    fun prepare(output: FileDescriptor, width: Int, height: Int) {
        try {
            // Preparation is allowed once, and never after a release, because a failed attempt has
            // already torn everything down.
            check(!prepared && !resourcesReleased) {
                "Encoder is not available for preparation"
            }
            stage = ScreenRecordingStage.SELECT_ENCODERS
            // ALL_CODECS also includes codecs outside the regular set, and firstEncoder takes the
            // first matching encoder in list order.
            val infos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            val videoInfo = firstEncoder(infos, CodecScreenEncoder.VIDEO_MIME)
            val audioInfo =
                if (microphone) {
                    firstEncoder(infos, CodecScreenEncoder.AUDIO_MIME)
                } else {
                    null
                }

            stage = ScreenRecordingStage.CONFIGURE_VIDEO_ENCODER
            // Dimensions are checked after encoder selection, so a zero size is reported as a
            // CONFIGURE_VIDEO_ENCODER failure.
            require(width > 0 && height > 0) { "Video dimensions must be positive" }
            val video = createEncoder(videoInfo, CodecScreenEncoder.VIDEO_MIME)
            videoCodec = video
            Log.i(CodecScreenEncoder.TAG, "Video encoder selected: ${video.name}")
            val videoFormat =
                MediaFormat.createVideoFormat(
                    CodecScreenEncoder.VIDEO_MIME,
                    width,
                    height,
                ).apply {
                    // Surface input: frames come from the Surface made below, not from byte
                    // buffers, at 25 fps and 4 Mbps with one key frame per second.
                    setInteger(
                        MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                    )
                    setInteger(MediaFormat.KEY_FRAME_RATE, CodecRecordingPolicy.VIDEO_FRAME_RATE)
                    setInteger(MediaFormat.KEY_BIT_RATE, CodecRecordingPolicy.VIDEO_BIT_RATE)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, CodecRecordingPolicy.VIDEO_I_FRAME_SECONDS)
                }
            video.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec only allows createInputSurface after configure and before start, which is
            // why it sits here.
            surface = video.createInputSurface()

            audioInfo?.let(::prepareAudio)

            stage = ScreenRecordingStage.CREATE_MUXER
            val mediaMuxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // If the coordinator cannot be built, the raw muxer is released here, because
            // releaseResources only knows the coordinator.
            try {
                muxer =
                    CodecMuxerCoordinator(
                        microphone,
                        AndroidMuxerSink(mediaMuxer),
                        onFirstVideoSample,
                    )
            } catch (throwable: Throwable) {
                runCatching { mediaMuxer.release() }.onFailure(throwable::addSuppressed)
                throw throwable
            }
            prepared = true
        } catch (throwable: Throwable) {
            // Records the first failure and releases everything before rethrowing, so a later stop
            // reports this error rather than hanging.
            rememberStartupFailure(throwable)
            throw throwable
        }
    }

    fun start() {
        try {
            stage = ScreenRecordingStage.START_ENCODERS
            check(prepared && !resourcesReleased) { "Encoder has not been prepared" }
            // lifecycle.start rejects a second start, and the time it is given is the base for the
            // startup timeout.
            check(lifecycle.start(SystemClock.elapsedRealtime())) { "Encoder cannot be started again" }
            checkNotNull(videoCodec).start()
            videoStarted = true
            audioCodec?.let {
                it.start()
                audioStarted = true
            }

            val record = audioRecord
            if (record != null) {
                stage = ScreenRecordingStage.CONFIGURE_MICROPHONE
                // The wall-clock base is captured immediately before startRecording, so the first
                // PCM frames are stamped close to when they were captured.
                audioStartUs = System.nanoTime() / 1_000L
                record.startRecording()
                // Set before the state check, so stopMicrophone still stops the recorder if that
                // check throws.
                microphoneStarted = true
                check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "Microphone did not start"
                }
            }

            stage = ScreenRecordingStage.WAIT_FIRST_VIDEO
            // The first poll runs as soon as the worker is free; later polls are paced by
            // POLL_INTERVAL_MS.
            schedulePoll(0)
        } catch (throwable: Throwable) {
            rememberStartupFailure(throwable)
            throw throwable
        }
    }

    fun stop() {
        // Returns early whenever lifecycle.requestStop answers false, so a repeated call does
        // nothing.
        if (!lifecycle.requestStop(SystemClock.elapsedRealtime())) return
        // A failure from prepare or start has already released everything, so it is reported
        // directly with its recorded stage.
        startupFailure?.let {
            complete(it.error, it.stage)
            return
        }
        // With nothing started or everything released there is nothing to drain, so the session
        // completes without an error.
        if (!videoStarted || resourcesReleased) {
            complete(null, stage)
            return
        }
        try {
            stage = ScreenRecordingStage.DRAIN_ENCODERS
            // Ending the surface input and the microphone lets the encoders flush; the poll is
            // rescheduled at once so draining starts without waiting for the interval.
            checkNotNull(videoCodec).signalEndOfInputStream()
            stopMicrophone()
            worker.removeCallbacks(poll)
            schedulePoll(0)
        } catch (throwable: Throwable) {
            complete(throwable, stage)
        }
    }

    fun release() {
        releaseResources()
    }

    private fun prepareAudio(info: MediaCodecInfo) {
        stage = ScreenRecordingStage.CONFIGURE_AUDIO_ENCODER
        // The actual codec's own codecInfo is queried for capabilities, because createEncoder may
        // fall back to a codec other than info.
        val audio = createEncoder(info, CodecScreenEncoder.AUDIO_MIME)
        audioCodec = audio
        Log.i(CodecScreenEncoder.TAG, "Audio encoder selected: ${audio.name}")
        val capabilities =
            audio.codecInfo
                .getCapabilitiesForType(CodecScreenEncoder.AUDIO_MIME)
                .audioCapabilities
                ?: throw IllegalArgumentException("AAC audio capabilities are unavailable")
        require(capabilities.isSampleRateSupported(CodecRecordingPolicy.AUDIO_SAMPLE_RATE)) {
            "AAC encoder does not support the required sample rate"
        }
        val bitrateRange = capabilities.bitrateRange
        // The bitrate is picked by CodecRecordingPolicy inside the range this encoder advertises.
        val selectedBitrate =
            CodecRecordingPolicy.audioBitrate(bitrateRange.lower, bitrateRange.upper)
        val audioFormat =
            MediaFormat.createAudioFormat(
                CodecScreenEncoder.AUDIO_MIME,
                CodecRecordingPolicy.AUDIO_SAMPLE_RATE,
                CodecRecordingPolicy.AUDIO_CHANNEL_COUNT,
            ).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    CodecRecordingPolicy.AAC_PROFILE,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, selectedBitrate)
            }
        audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        stage = ScreenRecordingStage.CONFIGURE_MICROPHONE
        // Permission is checked before an AudioRecord is built, so a denied permission surfaces as
        // a SecurityException at CONFIGURE_MICROPHONE.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("Microphone permission is unavailable")
        }
        val minimumBuffer =
            AudioRecord.getMinBufferSize(
                CodecRecordingPolicy.AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        // A negative value is an error code from getMinBufferSize; the upper bound keeps the
        // doubling below from overflowing Int.
        require(minimumBuffer > 0 && minimumBuffer <= Int.MAX_VALUE / 2) {
            "Microphone PCM format is unavailable"
        }
        // Twice the minimum gives headroom between polls, for example a minimum of 3584 bytes
        // gives a 7168-byte recorder buffer and pcm array.
        val recordBuffer = minimumBuffer * 2
        audioRecord =
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                CodecRecordingPolicy.AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                recordBuffer,
            )
        check(audioRecord?.state == AudioRecord.STATE_INITIALIZED) {
            "Microphone could not be initialized"
        }
        pcm = ByteArray(recordBuffer)
    }

    private fun pollCodecs() {
        // A poll that was already queued when resources were released exits here without touching
        // the codecs.
        if (resourcesReleased) return
        try {
            if (audioStarted) {
                // At most four input buffers per poll, so audio feeding cannot starve output
                // draining on the worker thread.
                for (attempt in 0 until CodecScreenEncoder.MAX_AUDIO_INPUTS_PER_POLL) {
                    if (!feedAudio()) break
                }
            }
            drainOutput(checkNotNull(videoCodec), CodecTrack.VIDEO)
            audioCodec?.let { drainOutput(it, CodecTrack.AUDIO) }
            val coordinator = checkNotNull(muxer)
            // Counts as started only when the muxer is running and has every sample that the
            // coordinator requires, which the lifecycle uses for the startup timeout.
            val started = coordinator.muxerStarted && coordinator.hasRequiredSamples
            when (
                lifecycle.nextAction(
                    SystemClock.elapsedRealtime(),
                    started,
                    coordinator.anyStreamEnded,
                    coordinator.allStreamsEnded,
                )
            ) {
                CodecSessionAction.COMPLETE -> {
                    stage = ScreenRecordingStage.WRITE_SAMPLES
                    // finish runs before complete, so the muxer is finalized before
                    // releaseResources closes it.
                    coordinator.finish()
                    complete(null, stage)
                    return
                }
                CodecSessionAction.STARTUP_TIMEOUT -> {
                    timeout(ScreenRecordingStage.WAIT_FIRST_VIDEO)
                    return
                }
                CodecSessionAction.DRAIN_TIMEOUT -> {
                    timeout(ScreenRecordingStage.DRAIN_ENCODERS)
                    return
                }
                // Every stream-end case that is neither complete nor a timeout is an error unless
                // stop was requested first.
                CodecSessionAction.UNEXPECTED_EOS -> {
                    stage = ScreenRecordingStage.DRAIN_ENCODERS
                    complete(IllegalStateException("Encoder ended before stop was requested"), stage)
                    return
                }
                CodecSessionAction.CONTINUE -> {
                    stage =
                        when {
                            lifecycle.stopRequested -> ScreenRecordingStage.DRAIN_ENCODERS
                            started -> ScreenRecordingStage.RECORDING
                            else -> ScreenRecordingStage.WAIT_FIRST_VIDEO
                        }
                    schedulePoll(CodecScreenEncoder.POLL_INTERVAL_MS)
                }
            }
        } catch (throwable: Throwable) {
            // Any exception ends the session with the stage that was current when it was thrown.
            complete(throwable, stage)
        }
    }

    private fun feedAudio(): Boolean {
        // After the end-of-stream buffer has been queued, no more input may go to the codec.
        if (audioInputEos) return false
        stage =
            if (lifecycle.stopRequested) {
                ScreenRecordingStage.DRAIN_ENCODERS
            } else {
                ScreenRecordingStage.RECORDING
            }
        val codec = checkNotNull(audioCodec)
        // A nonblocking dequeue; with no pending index and none free, this poll stops feeding
        // audio.
        val index = pendingAudioInput ?: codec.dequeueInputBuffer(0L).takeIf { it >= 0 } ?: return false
        pendingAudioInput = index
        // Timestamps come from the count of frames, not the clock: after 1024 frames the offset is
        // 1,024,000,000 / 44,100, which is 23,219 µs after integer division.
        val timeUs =
            audioStartUs +
                audioFrames *
                1_000_000L /
                CodecRecordingPolicy.AUDIO_SAMPLE_RATE
        // On stop, the held or newly dequeued buffer carries an empty end-of-stream marker instead
        // of PCM, and the false return ends the feed loop.
        if (lifecycle.stopRequested) {
            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            pendingAudioInput = null
            audioInputEos = true
            return false
        }

        val input =
            checkNotNull(codec.getInputBuffer(index)) {
                "Audio input buffer is unavailable"
            }
        input.clear()
        val requested = minOf(input.remaining(), pcm.size)
        // Rounds down to whole 2-byte frames: a 4097-byte buffer space gives 4096 bytes requested.
        val wholeFrameBytes = requested - requested % CodecScreenEncoder.PCM_FRAME_BYTES
        check(wholeFrameBytes > 0) { "Audio input buffer cannot hold one PCM frame" }
        // READ_NON_BLOCKING returns what is available now, so the worker thread never waits on the
        // microphone.
        val read = checkNotNull(audioRecord)
            .read(pcm, 0, wholeFrameBytes, AudioRecord.READ_NON_BLOCKING)
        if (read < 0) throw IOException("Microphone read failed with code $read")
        // With no data, the index stays in pendingAudioInput for the next attempt, so the dequeued
        // buffer is not lost.
        if (read == 0) return false
        check(read % 2 == 0) { "Microphone returned an incomplete PCM frame" }
        input.put(pcm, 0, read)
        codec.queueInputBuffer(index, 0, read, timeUs, 0)
        pendingAudioInput = null
        // Two bytes per mono 16-bit frame, so 2048 bytes read advance audioFrames by 1024.
        audioFrames += read / 2L
        return true
    }

    private fun drainOutput(codec: MediaCodec, track: CodecTrack) {
        val info = MediaCodec.BufferInfo()
        // At most eight outputs per call; other negative info codes match no branch and simply use
        // up one iteration.
        repeat(CodecScreenEncoder.MAX_OUTPUTS_PER_POLL) {
            stage = ScreenRecordingStage.DRAIN_ENCODERS
            val index = codec.dequeueOutputBuffer(info, 0L)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    logOutputFormat(track, format)
                    stage = ScreenRecordingStage.WRITE_SAMPLES
                    // The coordinator learns each track's format from this event, before any
                    // sample of that track is written.
                    checkNotNull(muxer).onFormat(track, format)
                }
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                index >= 0 -> {
                    // Flags are read before the sample is handled, because the end-of-stream check
                    // below needs them after the buffer is released.
                    val flags = info.flags
                    try {
                        val sample = copyOutput(codec, index, info)
                        stage = ScreenRecordingStage.WRITE_SAMPLES
                        checkNotNull(muxer).onSample(track, sample)
                    } catch (throwable: Throwable) {
                        // On a copy or write failure the buffer is still handed back, and any
                        // error from that is attached as suppressed.
                        runCatching { codec.releaseOutputBuffer(index, false) }
                            .onFailure(throwable::addSuppressed)
                        throw throwable
                    }
                    try {
                        codec.releaseOutputBuffer(index, false)
                    } catch (throwable: Throwable) {
                        // The stage moves back so a release failure is blamed on the codec rather
                        // than on writing the sample.
                        stage = ScreenRecordingStage.DRAIN_ENCODERS
                        throw throwable
                    }
                    if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun copyOutput(
        codec: MediaCodec,
        index: Int,
        info: MediaCodec.BufferInfo,
    ): CodecSample {
        // Zero-size outputs, such as a bare end-of-stream marker, become an empty sample without
        // reading the buffer.
        require(info.size >= 0 && info.offset >= 0) { "Encoder returned an invalid output range" }
        val payload = ByteArray(info.size)
        if (info.size > 0) {
            val source =
                checkNotNull(codec.getOutputBuffer(index)) {
                    "Encoder output buffer is unavailable"
                }.duplicate()
            // Written as a subtraction so offset plus size cannot overflow: with limit 100 and
            // size 40, offset 60 passes and 61 fails.
            require(info.offset <= source.limit() - info.size) {
                "Encoder output exceeds its buffer"
            }
            source.position(info.offset)
            source.limit(info.offset + info.size)
            source.get(payload)
        }
        return CodecSample(payload, info.presentationTimeUs, info.flags)
    }

    private fun schedulePoll(delayMs: Long) {
        // postDelayed returns false when the handler's looper is quitting; the thrown error then
        // ends the session through the caller's catch.
        check(worker.postDelayed(poll, delayMs)) {
            "Encoder worker is unavailable"
        }
    }

    private fun timeout(timeoutStage: ScreenRecordingStage) {
        stage = timeoutStage
        complete(
            ScreenRecordingFailureException(
                ScreenRecordingFailures.known(ScreenRecordingFailureKind.ENCODER_TIMEOUT, timeoutStage),
            ),
            timeoutStage,
        )
    }

    private fun rememberStartupFailure(error: Throwable) {
        // Only the first failure is kept; errors from a later call are not recorded here.
        if (startupFailure == null) startupFailure = EncoderFailure(error, stage)
        val cleanupFailure = releaseResources()
        if (cleanupFailure != null && cleanupFailure.error !== error) {
            error.addSuppressed(cleanupFailure.error)
        }
    }

    private fun complete(error: Throwable?, failureStage: ScreenRecordingStage) {
        // Only the call for which claimCompletion returns true releases resources and calls
        // onStopped.
        if (!lifecycle.claimCompletion()) return
        val cleanupFailure = releaseResources()
        // The original error wins; a cleanup failure becomes the public error and stage only when
        // there was no error.
        val publicError = error ?: cleanupFailure?.error
        val publicStage =
            if (error != null) {
                failureStage
            } else {
                cleanupFailure?.stage ?: failureStage
            }
        if (error != null && cleanupFailure != null && cleanupFailure.error !== error) {
            error.addSuppressed(cleanupFailure.error)
        }
        // A throwing callback is logged and swallowed, so it cannot escape onto the worker thread.
        runCatching { onStopped(publicError, publicStage) }
            .onFailure { Log.w(CodecScreenEncoder.TAG, "Screen encoder completion callback failed") }
    }

    private fun stopMicrophone() {
        if (!microphoneStarted) return
        // Cleared before stop is called, so a failing stop is not attempted again.
        microphoneStarted = false
        audioRecord?.stop()
    }

    private fun releaseResources(): EncoderFailure? {
        // The flag is set before any work, so a nested or repeated call returns null and does
        // nothing.
        if (resourcesReleased) return null
        resourcesReleased = true
        worker.removeCallbacks(poll)
        var firstFailure: EncoderFailure? = null

        // Runs each step in isolation so one failure cannot skip the rest; the first failure is
        // kept with its stage and later ones are attached to it.
        fun release(releaseStage: ScreenRecordingStage, block: () -> Unit) {
            runCatching(block).onFailure { throwable ->
                val existing = firstFailure
                if (existing == null) {
                    firstFailure = EncoderFailure(throwable, releaseStage)
                } else if (existing.error !== throwable) {
                    existing.error.addSuppressed(throwable)
                }
            }
        }

        // Order is microphone, audio codec, video codec, surface, then muxer, so producers stop
        // before the consumers they feed are closed.
        release(ScreenRecordingStage.DRAIN_ENCODERS, ::stopMicrophone)
        val record = audioRecord
        audioRecord = null
        release(ScreenRecordingStage.DRAIN_ENCODERS) { record?.release() }

        val audio = audioCodec
        audioCodec = null
        if (audioStarted) release(ScreenRecordingStage.DRAIN_ENCODERS) { audio?.stop() }
        audioStarted = false
        release(ScreenRecordingStage.DRAIN_ENCODERS) { audio?.release() }

        val video = videoCodec
        videoCodec = null
        if (videoStarted) release(ScreenRecordingStage.DRAIN_ENCODERS) { video?.stop() }
        videoStarted = false
        release(ScreenRecordingStage.DRAIN_ENCODERS) { video?.release() }

        val inputSurface = surface
        surface = null
        release(ScreenRecordingStage.DRAIN_ENCODERS) { inputSurface?.release() }

        val output = muxer
        muxer = null
        // A muxer close failure is tagged WRITE_SAMPLES, while every other release step is tagged
        // DRAIN_ENCODERS.
        release(ScreenRecordingStage.WRITE_SAMPLES) { output?.close() }
        pendingAudioInput = null
        pcm = ByteArray(0)
        return firstFailure
    }

    /**
     * Matches the MIME type case-insensitively and throws IllegalArgumentException when no encoder
     * supports it.
     */
    private fun firstEncoder(
        infos: Array<MediaCodecInfo>,
        mime: String,
    ): MediaCodecInfo =
        infos.firstOrNull { candidate ->
            candidate.isEncoder && candidate.supportedTypes.any {
                it.equals(mime, ignoreCase = true)
            }
        } ?: throw IllegalArgumentException("No encoder supports the required MIME type")

    private fun createEncoder(info: MediaCodecInfo, mime: String): MediaCodec =
        try {
            // When creating by name fails with IOException, any encoder for the MIME type is used
            // instead, so the logged codec name may differ from info.
            MediaCodec.createByCodecName(info.name)
        } catch (ignored: IOException) {
            MediaCodec.createEncoderByType(mime)
        }

    private fun logOutputFormat(track: CodecTrack, format: MediaFormat) {
        // Yields null for keys that are missing or not stored as integers, so logging never
        // throws.
        fun number(key: String): Int? =
            if (format.containsKey(key)) runCatching { format.getInteger(key) }.getOrNull() else null

        if (track == CodecTrack.VIDEO) {
            Log.i(
                CodecScreenEncoder.TAG,
                "Video output: width=${number(
                    MediaFormat.KEY_WIDTH,
                )}, height=${number(MediaFormat.KEY_HEIGHT)}, fps=${number(
                    MediaFormat.KEY_FRAME_RATE,
                )}, bitrate=${number(MediaFormat.KEY_BIT_RATE)}",
            )
        } else {
            Log.i(
                CodecScreenEncoder.TAG,
                "Audio output: sampleRate=${number(
                    MediaFormat.KEY_SAMPLE_RATE,
                )}, channels=${number(MediaFormat.KEY_CHANNEL_COUNT)}, " +
                    "profile=${number(MediaFormat.KEY_AAC_PROFILE)}, bitrate=${number(MediaFormat.KEY_BIT_RATE)}",
            )
        }
    }

    private companion object {
        const val TAG = "CodecScreenEncoder"
        const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        /**
         * Poll pacing and per-poll limits on outputs and audio inputs; PCM_FRAME_BYTES is one
         * 16-bit mono sample.
         */
        const val POLL_INTERVAL_MS = 10L
        const val MAX_OUTPUTS_PER_POLL = 8
        const val MAX_AUDIO_INPUTS_PER_POLL = 4
        const val PCM_FRAME_BYTES = 2
    }
}
