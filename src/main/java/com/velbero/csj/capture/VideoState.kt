/*
 * Lists the video capture flow's states, from permission and environment checks through recording
 * to review, failure, retry or exit.
 */
package com.velbero.csj.capture

sealed interface VideoState {
    data object Permissions : VideoState
    data object Requesting : VideoState
    data object Preparing : VideoState
    data object Checking : VideoState
    data class Ready(val simulated: Boolean) : VideoState
    data class Environment(val checked: CheckedEnvironment) : VideoState
    /**
     * finalized defaults to false unless the caller sets it.
     */
    data class EnvironmentChanged(val reason: String, val finalized: Boolean = false) : VideoState
    /**
     * Only dark is required; a new recording starts at zero elapsed time with no prompt, frame
     * capture or status.
     */
    data class RecordingVideo(
        val dark: Boolean,
        val elapsedMillis: Long = 0L,
        val prompt: StopPrompt? = null,
        val takingFrame: Boolean = false,
        val frameStatus: String? = null
    ) : VideoState

    data class Finalizing(val message: String = "正在结束录像…") : VideoState
    data class Review(val evidenceId: String) : VideoState
    data class Failed(val message: String) : VideoState
    data class Rejected(val message: String) : VideoState
    data class Retry(val window: CaptureRetryWindow) : VideoState
    data object Exit : VideoState
}
