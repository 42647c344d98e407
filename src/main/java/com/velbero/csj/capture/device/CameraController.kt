/*
 * Camera contract: facing, flip and flash support, and saving photos.
 */
package com.velbero.csj.capture.device

import java.io.File

interface CameraController {
    val isFront: Boolean
    val canFlip: Boolean
    val hasFlash: Boolean
    suspend fun takePhoto(target: File)
}
