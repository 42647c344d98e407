/*
 * Usable bytes in the capture file's folder, or 0 without a parent.
 */
package com.velbero.csj.capture

import com.velbero.csj.data.files.LocalVideoCapture

internal fun startFreeSpace(capture: LocalVideoCapture): Long =
    capture.file.parentFile?.usableSpace ?: 0L
