/*
 * Starts a video recording: it fills in a missing location if asked, checks the capture
 * environment, foreground state and permissions, creates the capture file, checks free space, and
 * then hands the file to the camera. Until recording has started, the created capture stays in
 * pending and is cleaned up on every exit.
 */
package com.velbero.csj.capture

import com.velbero.csj.capture.device.VideoCameraController
import com.velbero.csj.data.files.LocalVideoCapture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun VideoCaptureViewModel.startCapture(
    useLocation: Boolean,
    ready: VideoState.Ready,
    camera: VideoCameraController,
    dark: Boolean,
) {
    var pending: LocalVideoCapture? = null
    try {
        // The location is fetched only when none is known, and it is checked again after the
        // suspending call in case an update arrived meanwhile.
        if (useLocation && latestLocation.value == null) {
            val location = platform.location()
            if (latestLocation.value == null && location != null) {
                updateLocation(location)
            }
        }
        val read = inspect(ready.simulated)
        if (!read.canCapture) {
            mutableState.value = VideoState.Environment(read)
            return
        }
        if (!foreground || !hasPermissions()) {
            mutableState.value = if (hasPermissions()) ready else VideoState.Permissions
            return
        }
        val started = System.currentTimeMillis()
        // Creation runs non-cancellable so that any file it makes always lands in pending for the
        // finally block.
        val capture = withContext(NonCancellable) { prepareCapture(this@startCapture, started) { pending = it } }
        // Below 200,000,000 free bytes the start fails and the new capture is removed.
        if (withContext(Dispatchers.IO) { startFreeSpace(capture) } < 200_000_000) {
            mutableState.value = VideoState.Failed("剩余存储空间不足 200 MB，请清理空间后再开始录像。")
            return
        }
        // Repeated because foreground and permissions can change across the suspending calls
        // above.
        if (!foreground || !hasPermissions()) {
            mutableState.value = if (hasPermissions()) ready else VideoState.Permissions
            return
        }
        val next = VideoCaptureViewModel.ActiveRecording(capture, started, useLocation, camera, ready.simulated, dark)
        active = next
        next.recording = camera.start(capture, dark) { onRecordingEvent(next, it) }
        // Once recording has started, clearing pending keeps finally from deleting the capture.
        pending = null
    } catch (error: CancellationException) {
        // Restores ready only from Preparing, then rethrows so cancellation still propagates.
        if (state.value == VideoState.Preparing) mutableState.value = ready
        throw error
    } catch (error: Exception) {
        active = null
        fail(error, "无法开始录像，请重新进入录像取证。")
    } finally {
        // A capture that never reached recording is removed again.
        pending?.let { cleanupIncomplete(it) }
    }
}
