/*
 * Drives a CameraX ImageCapture and CameraControl to save photos into a caller-given file while
 * keeping flash in step with readiness. Setting ready reapplies flash, and ON is also mirrored as
 * the torch. takePhoto runs on the main thread, creates the target itself, waits for CameraX to
 * save, checks the file is non-empty and syncs it, deleting its own file on any failure or
 * cancellation.
 */
package com.velbero.csj.capture.device

import android.util.Log

import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class CameraXController(
    private val capture: ImageCapture,
    private val cameraControl: CameraControl,
    private val mainExecutor: Executor,
    override val isFront: Boolean,
    override val canFlip: Boolean,
    override val hasFlash: Boolean,
    private val requestedFlashMode: () -> PhotoFlashMode,
    private val targetRotation: () -> Int,
) : CameraController {
    /**
     * Mode last pushed to the capture and torch; it starts OFF, so an early request for OFF
     * changes nothing.
     */
    private var appliedFlashMode = PhotoFlashMode.OFF
    var ready: Boolean = false
        set(value) {
            field = value
            applyFlashMode()
        }

    /**
     * Flash is forced OFF until the camera is ready and has one, and nothing happens unless the
     * mode differs from the applied one. Example: OFF to ON enables the torch, and ON to any other
     * mode disables it.
     */
    fun applyFlashMode() {
        val mode = if (ready && hasFlash) requestedFlashMode() else PhotoFlashMode.OFF
        if (appliedFlashMode == mode) return
        val shouldEnable = mode == PhotoFlashMode.ON
        val shouldChangeTorch = shouldEnable != (appliedFlashMode == PhotoFlashMode.ON)
        capture.flashMode = mode.captureMode
        appliedFlashMode = mode
        if (shouldChangeTorch) cameraControl.enableTorch(shouldEnable).also { result ->
            result.addListener({
                try {
                    result.get()
                } catch (error: Exception) {
                    // Only a failed switch-on that is still wanted gets logged, so late results
                    // from superseded requests stay quiet.
                    if (shouldEnable && appliedFlashMode == PhotoFlashMode.ON) {
                        Log.w("CsjCamera", "Unable to enable camera torch", error)
                    }
                }
            }, mainExecutor)
        }
    }

    override suspend fun takePhoto(target: File) {
        withContext(Dispatchers.Main.immediate) {
            check(ready) { "相机暂时不可用，请等待预览恢复" }
            val path = target.toPath()
            // These flags let the cleanup delete only a file this call created and never confirmed
            // complete.
            var ownsOutput = false
            var completed = false
            try {
                // createFile throws if the target already exists, so an existing file is never
                // written into or removed.
                withContext(Dispatchers.IO) { Files.createFile(path); ownsOutput = true }
                check(ready) { "相机暂时不可用，请等待预览恢复" }
                capture.targetRotation = targetRotation()
                applyFlashMode()
                save(target)
                withContext(Dispatchers.IO) {
                    // An empty file means nothing was written; force flushes data and metadata
                    // before success is recorded.
                    FileChannel.open(path, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { output ->
                        if (output.size() == 0L) throw IOException("相机未写入照片")
                        output.force(true)
                    }
                    completed = true
                }
            } finally {
                // Remove the file created here if the photo was not fully written.
                if (ownsOutput && !completed) withContext(NonCancellable + Dispatchers.IO) {
                    try {
                        Files.deleteIfExists(path)
                    } catch (error: Exception) {
                        Log.w("CsjCamera", "Unable to remove incomplete camera output", error)
                    }
                }
            }
        }
    }

    /**
     * Turns the CameraX save callback, delivered on the main executor, into a suspension that
     * resumes on save or throws the capture error.
     */
    private suspend fun save(file: File): Unit = suspendCoroutine { continuation ->
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), mainExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) { continuation.resume(Unit) }
            override fun onError(exception: ImageCaptureException) { continuation.resumeWithException(exception) }
        })
    }
}
