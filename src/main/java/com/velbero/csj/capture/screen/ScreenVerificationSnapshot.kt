/*
 * Immutable view of the gate; the defaults (no capture id, closed) mean nothing is permitted until
 * start.
 */
package com.velbero.csj.capture.screen

data class ScreenVerificationSnapshot(
    val captureId: String? = null,
    val status: ScreenVerificationStatus = ScreenVerificationStatus.REQUIRED,
    val closed: Boolean = true,
    val previewReady: Boolean = false
)
