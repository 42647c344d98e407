/*
 * Implements the photo preview decoder steps with Android bitmaps. readBounds checks the file is a
 * readable regular file and gets its pixel size without decoding pixels. decode loads a
 * downsampled bitmap at the requested sample size. transform applies the EXIF orientation. The
 * results are converted to Compose ImageBitmap, and bitmaps are freed by recycling.
 */
package com.velbero.csj.evidence

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal object AndroidPhotoPreviewDecoder : PhotoPreviewDecoder<Bitmap, ImageBitmap> {
    override fun readBounds(file: File): PhotoBounds {
        if (!file.isFile) throw FileNotFoundException()
        if (!file.canRead()) {
            throw IOException("Photo is not readable")
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only the size fields are filled. If the file cannot be decoded,
        // BitmapFactory leaves them at -1.
        BitmapFactory.decodeFile(file.absolutePath, options)
        return PhotoBounds(options.outWidth, options.outHeight)
    }

    override fun decode(file: File, sampleSize: Int): Bitmap? = BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    )

    override fun transform(file: File, bitmap: Bitmap): Bitmap {
        // A missing or unreadable EXIF block is treated as normal orientation rather than failing
        // the preview.
        val orientation = try {
            ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (_: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        // Orientations not listed leave the matrix as identity.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse combine a rotation with a horizontal mirror applied after
            // it.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
        }
        // Returns the same bitmap object when no transform applies. Otherwise it returns a new
        // filtered bitmap, and the input is not recycled here.
        return if (matrix.isIdentity) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    override fun toImage(bitmap: Bitmap): ImageBitmap = bitmap.asImageBitmap()
    override fun release(bitmap: Bitmap) { bitmap.recycle() }
}
