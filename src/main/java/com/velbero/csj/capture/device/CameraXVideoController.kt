/*
 * Records with a CameraX VideoCapture into the capture's file, with the microphone, and drives the
 * torch through CameraControl. A still frame is taken from the preview, stamped with the time and
 * saved to the system gallery. release closes the recording of the given capture if it is still
 * open; bound turns false once the preview is disposed, and start then refuses.
 */
package com.velbero.csj.capture.device

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import androidx.camera.core.CameraControl
import androidx.camera.view.PreviewView
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import com.velbero.csj.data.files.LocalVideoCapture
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

internal class CameraXVideoController(
    private val context: Context,
    private val videoCapture: VideoCapture<Recorder>,
    private val cameraControl: CameraControl,
    private val previewView: PreviewView,
    private val mainExecutor: Executor,
    override val frontFacing: Boolean,
    override val canFlip: Boolean,
    override val canTorch: Boolean,
) : VideoCameraController {
    private val torch = MutableStateFlow(false)
    override val torchEnabled: StateFlow<Boolean> = torch.asStateFlow()
    private var current: Pair<LocalVideoCapture, Recording>? = null
    var bound = true

    /**
     * The short side of the bound stream, such as 1080P; null until CameraX has chosen one.
     */
    override val qualityLabel: String?
        get() = videoCapture.resolutionInfo?.resolution?.let { "${minOf(it.width, it.height)}P" }

    override fun setTorch(enabled: Boolean) {
        if (!canTorch) return
        val result = cameraControl.enableTorch(enabled)
        result.addListener({
            try {
                result.get()
                torch.value = enabled
            } catch (error: Exception) {
                Log.w("CsjVideo", "Unable to switch the torch", error)
            }
        }, mainExecutor)
    }

    override fun start(
        capture: LocalVideoCapture,
        dark: Boolean,
        listener: (VideoRecordEvent) -> Unit,
    ): Recording? {
        if (!bound) return null
        // A lit torch would give a dark recording away.
        if (dark && torch.value) setTorch(false)
        val recording = videoCapture.output
            .prepareRecording(context, FileOutputOptions.Builder(capture.file).build())
            .withAudioEnabled()
            .start(mainExecutor) { listener(it) }
        current = capture to recording
        return recording
    }

    override fun release(capture: LocalVideoCapture) {
        val open = current ?: return
        if (open.first != capture) return
        current = null
        open.second.close()
    }

    override suspend fun saveGalleryFrame(): Uri? {
        val frame = withContext(Dispatchers.Main.immediate) { previewView.bitmap } ?: return null
        return withContext(Dispatchers.IO) {
            val takenAt = System.currentTimeMillis()
            val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(takenAt))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = frame.height / 24f
                setShadowLayer(2f, 1f, 1f, Color.BLACK)
            }
            Canvas(frame).drawText(stamp, paint.textSize, frame.height - paint.textSize, paint)
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "CSJ_FRAME_$takenAt.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext null
            val written = resolver.openOutputStream(uri)?.use { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) } == true
            // A row without its picture is removed again.
            if (!written) {
                resolver.delete(uri, null, null)
                null
            } else {
                uri
            }
        }
    }
}
