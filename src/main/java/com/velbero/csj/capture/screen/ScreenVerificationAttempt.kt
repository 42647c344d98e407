/*
 * Plain class, not data class, so the gate compares attempts by reference.
 */
package com.velbero.csj.capture.screen

class ScreenVerificationAttempt(
    val captureId: String
)
