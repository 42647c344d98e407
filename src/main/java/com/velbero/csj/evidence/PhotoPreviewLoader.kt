/*
 * Loads a photo file off the main thread and turns it into a preview state for display. It
 * resolves the file, reads its bounds, and picks a power-of-two sample size. It then decodes,
 * transforms and converts the bitmap through the decoder, checking for cancellation between each
 * step. Cancellation is always rethrown. Other errors map to a failure reason. Any bitmap still
 * held when the load does not finish is released.
 */
package com.velbero.csj.evidence

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun <Bitmap, Image> loadPhotoPreview(
    resolveFile: suspend () -> File?,
    decoder: PhotoPreviewDecoder<Bitmap, Image>,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
): PhotoPreviewState<Image> {
    // 尚未交给调用方的位图会在失败或取消时释放。
    var ownedBitmap: Bitmap? = null
    // Set only after a successful result; the finally block releases the held bitmap whenever this
    // is still false.
    var completed = false
    return try {
        val image = withContext(dispatcher) {
            val file = resolveFile() ?: throw FileNotFoundException()
            currentCoroutineContext().ensureActive()
            val bounds = decoder.readBounds(file)
            if (bounds.width <= 0 || bounds.height <= 0) throw PhotoDecodeException()
            // 按 2 的幂缩小采样，直到最长边不超过 1440。
            var sample = 1
            // Integer division, e.g. 4000x3000: 4000/1 and 4000/2 exceed 1440, 4000/4 is 1000, so
            // sample is 4.
            while (maxOf(bounds.width, bounds.height) / sample > 1440) sample *= 2
            currentCoroutineContext().ensureActive()
            val sampled = decoder.decode(file, sample) ?: throw PhotoDecodeException()
            ownedBitmap = sampled
            currentCoroutineContext().ensureActive()
            val transformed = decoder.transform(file, sampled)
            ownedBitmap = transformed
            // When transform returns the same instance, releasing it would free the bitmap still
            // in use.
            if (transformed !== sampled) decoder.release(sampled)
            currentCoroutineContext().ensureActive()
            decoder.toImage(transformed)
        }
        // A caller cancelled after the background work gets CancellationException, and completed
        // stays false so the bitmap is released.
        currentCoroutineContext().ensureActive()
        completed = true
        PhotoPreviewState.Success(image)
    } catch (error: CancellationException) {
        // Caught first because CancellationException would otherwise fall into the generic
        // Exception branch and be reported as a failure.
        throw error
    } catch (_: OutOfMemoryError) {
        // A cancelled coroutine throws here instead of returning a Failure.
        currentCoroutineContext().ensureActive()
        PhotoPreviewState.Failure(PhotoPreviewFailure.INSUFFICIENT_MEMORY)
    } catch (error: Exception) {
        currentCoroutineContext().ensureActive()
        PhotoPreviewState.Failure(
            when {
                // FileNotFoundException is an IOException, so it must be matched before the
                // broader check.
                error is FileNotFoundException -> PhotoPreviewFailure.UNAVAILABLE
                error is SecurityException || error is IOException -> PhotoPreviewFailure.UNREADABLE
                else -> PhotoPreviewFailure.DECODE_FAILED
            },
        )
    } finally {
        if (!completed) ownedBitmap?.let(decoder::release)
    }
}
