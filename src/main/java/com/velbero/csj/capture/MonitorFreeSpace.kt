/*
 * Usable bytes in the recording file's folder, or 0 without a parent.
 */
package com.velbero.csj.capture

internal fun monitorFreeSpace(session: VideoCaptureViewModel.ActiveRecording): Long =
    session.capture.file.parentFile?.usableSpace ?: 0L
