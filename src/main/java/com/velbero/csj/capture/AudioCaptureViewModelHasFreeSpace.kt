/*
 * Returns true when the capture file's directory has at least 200,000,000 usable bytes; a file
 * with no parent counts as zero.
 */
package com.velbero.csj.capture

import com.velbero.csj.data.files.LocalAudioCapture

internal suspend fun AudioCaptureViewModel.hasFreeSpace(capture: LocalAudioCapture): Boolean =
    (capture.file.parentFile?.usableSpace ?: 0L) >= 200_000_000L
