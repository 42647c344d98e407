/*
 * STAND-IN for the device's media retriever and extractor when the app reads a file by its path.
 * Robolectric's shadows know a path only by its name, so a renamed or copied recording read by
 * path showed nothing. A device reads what the file holds, whatever its name: these shadows read
 * the file at the path through a descriptor, so a path read finds what StandInMediaMuxer told the
 * shadows about those bytes, as a descriptor read does. Registered for every test in
 * robolectric.properties.
 */
package com.velbero.csj.capture.device

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import java.io.FileInputStream
import java.io.FileNotFoundException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@Implements(MediaMetadataRetriever::class)
class StandInMediaRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        // As on a device, a path that cannot be opened is an invalid argument.
        val input = try { FileInputStream(path) } catch (missing: FileNotFoundException) { throw IllegalArgumentException(missing) }
        input.use { setDataSource(DataSource.toDataSource(it.fd)) }
    }
}

@Implements(MediaExtractor::class)
class StandInMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        FileInputStream(path).use { super.setDataSource(it.fd) }
    }
}
