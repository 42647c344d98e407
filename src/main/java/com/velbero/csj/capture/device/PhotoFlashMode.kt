/*
 * Maps each flash setting to a display label and to the matching CameraX ImageCapture flash
 * constant, which is kept internal to this module.
 */
package com.velbero.csj.capture.device

enum class PhotoFlashMode(
    val label: String,
    internal val captureMode: Int,
) {
    OFF("关闭", androidx.camera.core.ImageCapture.FLASH_MODE_OFF),
    AUTO("自动", androidx.camera.core.ImageCapture.FLASH_MODE_AUTO),
    ON("开启", androidx.camera.core.ImageCapture.FLASH_MODE_ON);

    /**
     * Steps OFF to AUTO to ON and back to OFF, so repeated calls cycle through every mode.
     */
    fun next(): PhotoFlashMode = when (this) {
        OFF -> AUTO
        AUTO -> ON
        ON -> OFF
    }
}
