/*
 * Allocates a video capture for the account and time, passes it to the callback, then returns it.
 */
package com.velbero.csj.capture

import com.velbero.csj.data.files.LocalVideoCapture

internal suspend fun prepareCapture(
    model: VideoCaptureViewModel,
    capturedAt: Long,
    onAllocated: (LocalVideoCapture) -> Unit,
): LocalVideoCapture = model.repository.prepareVideo(model.accountId, capturedAt).also(onAllocated)
