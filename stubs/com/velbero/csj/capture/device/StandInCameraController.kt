/*
 * Stand-in camera, not a camera: Robolectric has no camera frames, so this plain CameraController
 * lets the photo path run on from takePhoto. Like CameraXController it creates the target file
 * itself (never writing into an existing one) and flushes it, but what it writes is a small JPEG
 * that it draws and compresses here.
 */
package com.velbero.csj.capture.device

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StandInCameraController : CameraController {
    override val isFront: Boolean = false
    override val canFlip: Boolean = false
    override val hasFlash: Boolean = false

    override suspend fun takePhoto(target: File) = withContext(Dispatchers.IO) {
        val frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        FileChannel.open(target.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { output ->
            check(frame.compress(Bitmap.CompressFormat.JPEG, 90, Channels.newOutputStream(output))) { "相机未写入照片" }
            output.force(true)
        }
    }
}
