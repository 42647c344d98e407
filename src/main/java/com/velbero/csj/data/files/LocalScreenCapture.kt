/*
 * Holds the id of a screen capture together with its file.
 */
package com.velbero.csj.data.files

import java.io.File

data class LocalScreenCapture(
    val id: String,
    val file: File,
)
