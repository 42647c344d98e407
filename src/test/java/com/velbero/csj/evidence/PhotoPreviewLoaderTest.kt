/*
 * Runs loadPhotoPreview with AndroidPhotoPreviewDecoder under Robolectric, handing it a lambda
 * that yields the photo file, returns null or throws. The result is a PhotoPreviewState: Success
 * carries the decoded image, and Failure carries a PhotoPreviewFailure reason chosen by what the
 * lambda gave.
 */
package com.velbero.csj.evidence

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.AccessDeniedException
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory

/** The photo preview as the detail screen loads it, through AndroidPhotoPreviewDecoder. */
@RunWith(RobolectricTestRunner::class)
class PhotoPreviewLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun widePhotoIsDecodedAtAPowerOfTwoSampleUnderTheLongEdgeLimit() = runBlocking<Unit> {
        // 2900 / 2 is still above 1440, so the sample doubles again to 4.
        val photo = File(context.cacheDir, "wide.jpg")
        // ImageIO writes a real JPEG on the JVM, so the decoder reads true bounds from the file.
        ImageIO.write(BufferedImage(2900, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        val image = (loadPhotoPreview({ photo }, AndroidPhotoPreviewDecoder) as PhotoPreviewState.Success).image
        // Both edges shrink by the same sample: 2900 / 4 = 725 and 1000 / 4 = 250.
        assertEquals(725 to 250, image.width to image.height)
    }

    @Test
    fun failuresMapToTheirReasons() = runBlocking<Unit> {
        // As on a device, bytes that hold no image give no size.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val broken = File(context.cacheDir, "broken.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, -1, -39)) }
        fun failure(reason: PhotoPreviewFailure) = PhotoPreviewState.Failure(reason)

        // A null file and a path with nothing on disk both map to UNAVAILABLE, a thrown
        // AccessDeniedException maps to UNREADABLE, and a file that exists but holds no image maps
        // to DECODE_FAILED.
        assertEquals(failure(PhotoPreviewFailure.UNAVAILABLE), loadPhotoPreview({ null }, AndroidPhotoPreviewDecoder))
        assertEquals(
            failure(PhotoPreviewFailure.UNAVAILABLE),
            loadPhotoPreview({ File(context.cacheDir, "gone.jpg") }, AndroidPhotoPreviewDecoder),
        )
        assertEquals(
            failure(PhotoPreviewFailure.UNREADABLE),
            loadPhotoPreview({ throw AccessDeniedException("photo.jpg") }, AndroidPhotoPreviewDecoder),
        )
        assertEquals(failure(PhotoPreviewFailure.DECODE_FAILED), loadPhotoPreview({ broken }, AndroidPhotoPreviewDecoder))
    }
}
