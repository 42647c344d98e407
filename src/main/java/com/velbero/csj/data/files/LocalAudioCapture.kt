/*
 * Holds the id of an audio capture together with its file.
 */
package com.velbero.csj.data.files

import java.io.File

data class LocalAudioCapture(
    val id: String,
    val file: File,
)
