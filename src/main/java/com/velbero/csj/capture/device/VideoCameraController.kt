/*
 * Video camera contract: lens, torch and quality facts for the screen, starting a recording into a
 * capture file, releasing it, and saving a still frame to the gallery.
 */
package com.velbero.csj.capture.device

import android.net.Uri
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import com.velbero.csj.data.files.LocalVideoCapture
import kotlinx.coroutines.flow.StateFlow

interface VideoCameraController {
    val frontFacing: Boolean
    val canFlip: Boolean
    val canTorch: Boolean
    val torchEnabled: StateFlow<Boolean>
    val qualityLabel: String?
    fun setTorch(enabled: Boolean)

    /**
     * Null when the camera can no longer record; otherwise every event of the recording reaches
     * listener on the main thread.
     */
    fun start(capture: LocalVideoCapture, dark: Boolean, listener: (VideoRecordEvent) -> Unit): Recording?
    fun release(capture: LocalVideoCapture)
    suspend fun saveGalleryFrame(): Uri?
}
