/*
 * Holds a capture id together with the JPEG file prepared for it.
 */
package com.velbero.csj.data.files

import java.io.File

data class LocalCapture(
    val id: String,
    val jpeg: File,
)
