/*
 * Models the audio capture flow as a closed set of states, so a when over them can be exhaustive
 * with no else branch; stages without data are singleton objects.
 */
package com.velbero.csj.capture

sealed interface AudioState {
    data object Checking : AudioState
    data object Permissions : AudioState
    data object Requesting : AudioState
    data object Preparing : AudioState
    data class Ready(val simulated: Boolean, val problem: String? = null) : AudioState
    /**
     * Defaults start a recording at zero elapsed time and zero peak with no stop confirmation
     * pending; data class copy() can update these fields as recording goes on.
     */
    data class Recording(
        val dark: Boolean,
        val locationRecorded: Boolean,
        val elapsedMillis: Long = 0L,
        val peak: Int = 0,
        val confirmStop: Boolean = false,
    ) : AudioState

    data class Finalizing(val message: String = "正在结束录音…") : AudioState
    data class Review(val evidenceId: String) : AudioState
    data class Retry(val window: CaptureRetryWindow) : AudioState
    data class Environment(val checked: CheckedEnvironment) : AudioState
    data class EnvironmentChanged(
        val reason: String,
        val cleanupFinished: Boolean = false,
    ) : AudioState

    data class Failed(val message: String) : AudioState
    data class Rejected(val message: String) : AudioState
    data object Exit : AudioState
}
