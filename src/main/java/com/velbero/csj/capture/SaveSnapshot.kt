/*
 * Saves a gallery frame from the recording's camera, then writes a success or failure message into
 * the state, but only while this recording is still active and recording.
 */
package com.velbero.csj.capture

import android.util.Log

import java.util.concurrent.CancellationException

internal suspend fun saveSnapshot(
    recording: VideoCaptureViewModel.ActiveRecording,
    model: VideoCaptureViewModel,
) {
    val snapshotMessage = try {
        recording.camera.saveGalleryFrame()
        "抓拍照片已保存至相册"
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not reported as a failed save.
        throw error
    } catch (error: Exception) {
        Log.w("CsjVideo", "Unable to save video snapshot", error)
        "抓拍照片保存失败"
    }
    (model.state.value as? VideoState.RecordingVideo)
        ?.takeIf { model.active == recording }
        ?.let { model.mutableState.value = it.copy(takingFrame = false, frameStatus = snapshotMessage) }
}
