/*
 * Builds failure results for the recording-environment check and for recordings that ended without
 * a playable video.
 */
package com.velbero.csj.capture.screen

/**
 * Exceptions thrown by query (not Errors) are classified under CHECK_ENVIRONMENT, and the original
 * exception is kept alongside the failure.
 */
fun inspectScreenRecordingEnvironment(
    query: () -> String?
): ScreenRecordingEnvironmentCheck = try {
    ScreenRecordingEnvironmentCheck(query())
} catch (error: Exception) {
    ScreenRecordingEnvironmentCheck(
        failure = ScreenRecordingFailures.classify(
            error,
            ScreenRecordingStage.CHECK_ENVIRONMENT
        ),
        error = error
    )
}

fun unfinishedScreenRecording(
    recordingStarted: Boolean,
    stopFailure: ScreenRecordingFailure? = null
): ScreenRecordingState.Failed {
    // A given stopFailure wins. Otherwise a started recording becomes FINALIZATION_FAILED at
    // STOP_RECORDER, and one never started gets no failure.
    val resolvedFailure = stopFailure ?: if (recordingStarted) {
        ScreenRecordingFailures.known(
            ScreenRecordingFailureKind.FINALIZATION_FAILED,
            ScreenRecordingStage.STOP_RECORDER
        )
    } else {
        null
    }
    // The failure is null only when recording never started, which is why the fixed not-started
    // text fits here.
    val message = resolvedFailure?.message ?: "录屏尚未开始，未生成可播放的视频"
    return ScreenRecordingState.Failed(
        message = message,
        failure = resolvedFailure
    )
}
