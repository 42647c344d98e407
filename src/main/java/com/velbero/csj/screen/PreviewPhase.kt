/*
 * A private sealed set of preview states: working, failure with a message, location unavailable,
 * or retry carrying its window.
 */
package com.velbero.csj.screen

import com.velbero.csj.capture.CaptureRetryWindow

internal sealed interface PreviewPhase {
    data object Working : PreviewPhase
    data class Failed(val message: String) : PreviewPhase
    data object LocationUnavailable : PreviewPhase
    data class Retry(val window: CaptureRetryWindow) : PreviewPhase
}
