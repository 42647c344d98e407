package com.velbero.csj.capture.screen

/**
 * Five outcomes a codec session can report, two of them timeouts.
 */
internal enum class CodecSessionAction {
    CONTINUE,
    COMPLETE,
    STARTUP_TIMEOUT,
    DRAIN_TIMEOUT,
    UNEXPECTED_EOS,
}
