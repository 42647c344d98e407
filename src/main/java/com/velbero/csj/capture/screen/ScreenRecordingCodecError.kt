package com.velbero.csj.capture.screen

/** Snapshot of a codec error's code and flags. */
data class ScreenRecordingCodecError(
    val errorCode: Int,
    val recoverable: Boolean,
    val transient: Boolean,
)
