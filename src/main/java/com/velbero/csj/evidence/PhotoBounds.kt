/*
 * Width and height that PhotoPreviewDecoder.readBounds returns for a photo file.
 */
package com.velbero.csj.evidence

internal data class PhotoBounds(
    val width: Int,
    val height: Int
)
