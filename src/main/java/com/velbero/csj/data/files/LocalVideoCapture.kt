/*
 * Pairs a capture identifier with the video file it refers to.
 */
package com.velbero.csj.data.files

import java.io.File

data class LocalVideoCapture(
    val id: String,
    val file: File
)
