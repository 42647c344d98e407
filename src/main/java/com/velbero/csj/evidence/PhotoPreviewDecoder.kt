/*
 * Generic over Bitmap and Image, it abstracts reading bounds, decoding at a sample size,
 * transforming, converting and releasing photos.
 */
package com.velbero.csj.evidence

import java.io.File
import java.io.IOException

internal interface PhotoPreviewDecoder<Bitmap, Image> {
    @Throws(IOException::class)
    fun readBounds(file: File): PhotoBounds

    fun decode(file: File, sampleSize: Int): Bitmap?

    fun transform(file: File, bitmap: Bitmap): Bitmap

    fun release(bitmap: Bitmap)

    fun toImage(bitmap: Bitmap): Image
}
