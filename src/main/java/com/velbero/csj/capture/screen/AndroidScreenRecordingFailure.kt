/*
 * Turns a recording error into a ScreenRecordingFailure by scanning the throwables that
 * recordingCauses returns for an errno that signals a full or unwritable store and for a
 * MediaCodec codec error, then passing both findings and the stage to
 * ScreenRecordingFailures.classify.
 */
package com.velbero.csj.capture.screen

import android.media.MediaCodec
import android.system.ErrnoException
import android.system.OsConstants

internal fun screenRecordingFailure(
    error: Throwable,
    stage: ScreenRecordingStage,
): ScreenRecordingFailure {
    val causes = error.recordingCauses()
    // The first errno with a known mapping wins; unmapped errno values are skipped rather than
    // ending the search.
    val storage = causes
        .filterIsInstance<ErrnoException>()
        .firstNotNullOfOrNull { exception ->
            when (exception.errno) {
                OsConstants.ENOSPC,
                OsConstants.EDQUOT,
                -> ScreenRecordingStorageError.NO_SPACE
                OsConstants.EACCES,
                OsConstants.EPERM,
                OsConstants.EROFS,
                -> ScreenRecordingStorageError.ACCESS_DENIED
                else -> null
            }
        }
    val codec = causes
        .filterIsInstance<MediaCodec.CodecException>()
        .firstOrNull()
        ?.let {
            ScreenRecordingCodecError(
                errorCode = it.errorCode,
                recoverable = it.isRecoverable,
                transient = it.isTransient,
            )
        }
    return ScreenRecordingFailures.classify(
        error = error,
        stage = stage,
        storageError = storage,
        codecError = codec,
    )
}
