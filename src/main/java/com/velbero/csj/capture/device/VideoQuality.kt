/*
 * The two recording qualities the screen offers, each with the CameraX quality it asks for first.
 */
package com.velbero.csj.capture.device

import androidx.camera.video.Quality

enum class VideoQuality(val label: String, internal val quality: Quality) {
    HIGH("高清", Quality.FHD),
    STANDARD("标清", Quality.HD),
}
