/*
 * Closed set of states for the capture flow, from environment checking and permissions through
 * camera, photo, review and retry to exit. The camera and photo states carry the
 * CheckedEnvironment, so those steps keep the integrity results that let them start.
 */
package com.velbero.csj.capture

sealed interface CaptureState {
    data object Checking : CaptureState
    data class Environment(val checked: CheckedEnvironment, val message: String? = null) : CaptureState
    /**
     * resumePhoto defaults to false unless a caller sets it.
     */
    data class Permissions(val resumePhoto: Boolean = false) : CaptureState
    data object Requesting : CaptureState
    data class Failed(val message: String) : CaptureState
    data class Camera(val checked: CheckedEnvironment) : CaptureState
    data object EndingRetry : CaptureState
    data class TakingPhoto(val checked: CheckedEnvironment) : CaptureState
    data class Review(val evidenceId: String) : CaptureState
    data class Retry(val window: CaptureRetryWindow) : CaptureState
    data class RecoverMaterials(val message: String) : CaptureState
    data class Exit(val message: String? = null) : CaptureState
}
