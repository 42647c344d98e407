/*
 * Models a recording's lifecycle as a closed set of states, from Idle through Starting and
 * Recording to Finalizing, and ending as either Finished with a capture or Failed.
 */
package com.velbero.csj.capture.screen

import com.velbero.csj.data.files.LocalScreenCapture

sealed interface ScreenRecordingState {
    data object Idle : ScreenRecordingState
    data object Starting : ScreenRecordingState
    data class Recording(val elapsedMillis: Long) : ScreenRecordingState
    data object Finalizing : ScreenRecordingState
    data class Finished(
        val capture: LocalScreenCapture,
        val elapsedMillis: Long
    ) : ScreenRecordingState

    /**
     * originalRetained tells callers whether the recorded file was kept despite the failure;
     * ScreenVerificationGate.finish sets it and verificationFailure when verification fails.
     */
    data class Failed(
        val message: String,
        val verificationFailure: ScreenVerificationStatus? = null,
        val originalRetained: Boolean = false,
        val failure: ScreenRecordingFailure? = null
    ) : ScreenRecordingState
}
