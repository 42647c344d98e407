/*
 * Lists the failure categories. Each must have a message in ScreenRecordingFailure, whose
 * exhaustive when rejects any unhandled addition.
 */
package com.velbero.csj.capture.screen

enum class ScreenRecordingFailureKind {
    PROJECTION_PERMISSION,
    MICROPHONE_PERMISSION,
    OVERLAY_PERMISSION,
    STORAGE_ACCESS_DENIED,
    STORAGE_FULL,
    CONFIGURATION_UNSUPPORTED,
    DISPLAY_UNAVAILABLE,
    RECORDER_ERROR,
    ENCODER_ERROR,
    ENCODER_TIMEOUT,
    FINALIZATION_FAILED,
    INVALID_OUTPUT,
    SERVICE_REJECTED,
    SERVICE_INTERRUPTED,
    UNKNOWN
}
