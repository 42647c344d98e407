/*
 * An immutable snapshot of one retry countdown: its message, the seconds remaining and the round
 * number.
 */
package com.velbero.csj.capture

data class CaptureRetryWindow(
    val message: String,
    val seconds: Int,
    val attemptNumber: Int,
)
