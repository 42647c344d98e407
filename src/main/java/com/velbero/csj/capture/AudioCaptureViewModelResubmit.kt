/*
 * Sends a timestamp attempt again through the same submit path.
 */
package com.velbero.csj.capture

internal suspend fun AudioCaptureViewModel.resubmit(attempt: AudioCaptureViewModel.TimestampAttempt) =
    submit(attempt)
