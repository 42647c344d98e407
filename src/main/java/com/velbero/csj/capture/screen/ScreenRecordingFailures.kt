/*
 * Turns recording errors into ScreenRecordingFailure values, each pairing a failure kind with the
 * pipeline stage where it happened. known is for kinds the caller has already worked out.
 * recorderError wraps the platform recorder's what and extra codes. classify infers the kind from
 * a thrown error, the stage and optional storage and codec hints. The private stage sets at the
 * end decide which classify rules apply at which stage.
 */
package com.velbero.csj.capture.screen

import java.nio.file.AccessDeniedException
import java.nio.file.ReadOnlyFileSystemException
import java.util.concurrent.TimeoutException

object ScreenRecordingFailures {
    fun known(kind: ScreenRecordingFailureKind, stage: ScreenRecordingStage): ScreenRecordingFailure =
        ScreenRecordingFailure(kind, stage)

    /**
     * The kind and stage are fixed for this path, and the raw what and extra codes are kept
     * unchanged so the exact platform error stays available.
     */
    fun recorderError(what: Int, extra: Int): ScreenRecordingFailure =
        ScreenRecordingFailure(
            kind = ScreenRecordingFailureKind.RECORDER_ERROR,
            stage = ScreenRecordingStage.RECORDING,
            recorderWhat = what,
            recorderExtra = extra
        )

    fun classify(
        error: Throwable,
        stage: ScreenRecordingStage,
        storageError: ScreenRecordingStorageError? = null,
        codecError: ScreenRecordingCodecError? = null
    ): ScreenRecordingFailure {
        // Every type test below searches this list rather than error alone, so a matching
        // exception counts wherever it appears in it.
        val causes = error.recordingCauses()
        // An already classified failure anywhere in the cause chain wins.
        val typed = causes.filterIsInstance<ScreenRecordingFailureException>().firstOrNull()
        if (typed != null) return typed.failure

        // Rules are tried top to bottom and the first match wins, so storage hints outrank codec
        // errors, which outrank SecurityException. Example: a SecurityException at WRITE_SAMPLES
        // with storageError NO_SPACE yields STORAGE_FULL, not the security branch's
        // STORAGE_ACCESS_DENIED.
        val kind = when {
            stage in storageStages && storageError == ScreenRecordingStorageError.NO_SPACE ->
                ScreenRecordingFailureKind.STORAGE_FULL
            stage in storageStages &&
                (storageError == ScreenRecordingStorageError.ACCESS_DENIED ||
                    causes.any { it is AccessDeniedException || it is ReadOnlyFileSystemException }) ->
                ScreenRecordingFailureKind.STORAGE_ACCESS_DENIED
            // A codec error gives ENCODER_ERROR at any stage unless a storage rule matched first,
            // and it is attached to the result.
            codecError != null -> ScreenRecordingFailureKind.ENCODER_ERROR
            // The same SecurityException maps to a different permission kind depending on which
            // step raised it.
            causes.any { it is SecurityException } -> when (stage) {
                ScreenRecordingStage.REQUEST_CONSENT,
                ScreenRecordingStage.ACQUIRE_PROJECTION,
                ScreenRecordingStage.CREATE_DISPLAY -> ScreenRecordingFailureKind.PROJECTION_PERMISSION
                ScreenRecordingStage.CONFIGURE_MICROPHONE -> ScreenRecordingFailureKind.MICROPHONE_PERMISSION
                ScreenRecordingStage.SHOW_OVERLAY -> ScreenRecordingFailureKind.OVERLAY_PERMISSION
                ScreenRecordingStage.PREPARE_OUTPUT,
                ScreenRecordingStage.OPEN_OUTPUT,
                ScreenRecordingStage.VALIDATE_OUTPUT,
                ScreenRecordingStage.SYNC_OUTPUT,
                ScreenRecordingStage.CREATE_MUXER,
                ScreenRecordingStage.WRITE_SAMPLES -> ScreenRecordingFailureKind.STORAGE_ACCESS_DENIED
                ScreenRecordingStage.START_SERVICE,
                ScreenRecordingStage.ENTER_FOREGROUND ->
                    ScreenRecordingFailureKind.SERVICE_REJECTED
                else -> ScreenRecordingFailureKind.UNKNOWN
            }
            // Service start and foreground stages count as rejected for any error, not only
            // security ones.
            stage == ScreenRecordingStage.START_SERVICE ||
                stage == ScreenRecordingStage.ENTER_FOREGROUND ->
                ScreenRecordingFailureKind.SERVICE_REJECTED
            // A timeout is an encoder timeout only while waiting for the first video frame or
            // draining; a timeout at other stages falls through to the later rules.
            stage in encoderTimeoutStages && causes.any { it is TimeoutException } ->
                ScreenRecordingFailureKind.ENCODER_TIMEOUT
            stage in configurationStages && causes.any { it is IllegalArgumentException } ->
                ScreenRecordingFailureKind.CONFIGURATION_UNSUPPORTED
            // Stages listed here end as FINALIZATION_FAILED once the earlier rules miss.
            // VALIDATE_OUTPUT is not listed, so it reaches INVALID_OUTPUT instead.
            stage in finalizationStages -> ScreenRecordingFailureKind.FINALIZATION_FAILED
            stage == ScreenRecordingStage.VALIDATE_OUTPUT -> ScreenRecordingFailureKind.INVALID_OUTPUT
            else -> ScreenRecordingFailureKind.UNKNOWN
        }
        // recorderWhat and recorderExtra stay unset here; only recorderError fills them.
        return ScreenRecordingFailure(
            kind = kind,
            stage = stage,
            codecError = codecError
        )
    }

    private val configurationStages = setOf(
        ScreenRecordingStage.CONFIGURE_RECORDER,
        ScreenRecordingStage.SELECT_ENCODERS,
        ScreenRecordingStage.CONFIGURE_VIDEO_ENCODER,
        ScreenRecordingStage.CONFIGURE_AUDIO_ENCODER
    )
    /**
     * Recorder stages and RECORDING are included so a full or read-only disk during recording is
     * still reported as a storage failure.
     */
    private val storageStages = setOf(
        ScreenRecordingStage.PREPARE_OUTPUT,
        ScreenRecordingStage.OPEN_OUTPUT,
        ScreenRecordingStage.PREPARE_RECORDER,
        ScreenRecordingStage.START_RECORDER,
        ScreenRecordingStage.RECORDING,
        ScreenRecordingStage.STOP_RECORDER,
        ScreenRecordingStage.VALIDATE_OUTPUT,
        ScreenRecordingStage.SYNC_OUTPUT,
        ScreenRecordingStage.CREATE_MUXER,
        ScreenRecordingStage.WRITE_SAMPLES
    )
    private val encoderTimeoutStages = setOf(
        ScreenRecordingStage.WAIT_FIRST_VIDEO,
        ScreenRecordingStage.DRAIN_ENCODERS
    )
    private val finalizationStages = setOf(
        ScreenRecordingStage.STOP_RECORDER,
        ScreenRecordingStage.SYNC_OUTPUT,
        ScreenRecordingStage.DRAIN_ENCODERS,
        ScreenRecordingStage.WRITE_SAMPLES
    )
}
