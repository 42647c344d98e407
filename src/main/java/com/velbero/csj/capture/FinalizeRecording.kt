/*
 * Handles a recording's finalize event: it waits for environment monitoring, decides whether the
 * file counts as fully written, then applies a timestamp, keeps the file without one, or cleans up
 * and reports failure.
 */
package com.velbero.csj.capture

import androidx.camera.video.VideoRecordEvent

import kotlinx.coroutines.Job

internal suspend fun finalizeRecording(
    environmentMonitor: Job?,
    model: VideoCaptureViewModel,
    session: VideoCaptureViewModel.ActiveRecording,
    event: VideoRecordEvent.Finalize,
) {
    // Joining first lets any monitoring work end before the final environment check, so a change
    // is flagged before the outcome is chosen.
    environmentMonitor?.join()
    model.environmentChange(session)?.let { model.flagEnvironment(session, it) }
    val success = when (event.error) {
        VideoRecordEvent.Finalize.ERROR_NONE,
        VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED,
        VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE -> true
        // A source-inactive stop counts as written only when the session was marked interrupted;
        // any error code not listed fails.
        VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE -> session.interrupted
        else -> false
    }
    // The finalization picks the outcome, and a null outcome leads to no action below.
    val outcome = session.finalization.complete(success)
    // The active session is cleared before any outcome is handled.
    model.active = null
    when (outcome) {
        VideoFinalization.Outcome.APPLY -> model.applyTimestamp(session)
        VideoFinalization.Outcome.KEEP_WITHOUT_APPLYING -> {
            // The recording is kept but no timestamp is applied.
            model.mutableState.value = if (session.environmentAcknowledged) {
                VideoState.Exit
            } else {
                (model.state.value as? VideoState.EnvironmentChanged)?.copy(finalized = true) ?: VideoState.Exit
            }
        }
        VideoFinalization.Outcome.FAILED -> {
            model.cleanupIncomplete(session.capture)
            model.fail(event.cause, "录像没有正常写完，本次未申请时间戳。")
        }
        null -> Unit
    }
}
