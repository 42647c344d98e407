/*
 * Holds the encoder compatibility flags and derives the video size from them; invalid output
 * always forces failback, while a success in mode one makes later encoder failures leave the state
 * unchanged.
 */
package com.velbero.csj.capture.screen

internal data class CodecModeState(
    val modeOneSucceeded: Boolean = false,
    val failbackRequested: Boolean = false,
) {
    fun selectSize(width: Int, height: Int): CodecVideoSize =
        if (!modeOneSucceeded && failbackRequested || width <= 0 || height <= 0) {
            CodecVideoSize(
                width = 720,
                height = 1280,
                compatibilityMode = !modeOneSucceeded && failbackRequested,
            )
        } else {
            CodecVideoSize(width = width, height = height, compatibilityMode = false)
        }

    fun onEncoderFailure(): CodecModeState =
        if (modeOneSucceeded) this else copy(failbackRequested = true)

    fun onInvalidOutput(): CodecModeState =
        copy(modeOneSucceeded = false, failbackRequested = true)

    fun onValidatedOutput(compatibilityMode: Boolean): CodecModeState =
        if (compatibilityMode) this else copy(modeOneSucceeded = true)
}
