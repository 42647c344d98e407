/*
 * Gives each evidence media type its Chinese material label and reads a media file's duration in
 * milliseconds through MediaMetadataRetriever, which is released whether or not reading succeeds.
 */
package com.velbero.csj.mock

import android.media.MediaMetadataRetriever
import com.velbero.csj.data.EvidenceMediaType
import java.io.FileInputStream

internal fun EvidenceMediaType.materialName(): String = when (this) {
    EvidenceMediaType.PHOTO -> "照片"
    EvidenceMediaType.VIDEO -> "录像"
    EvidenceMediaType.AUDIO -> "录音"
    EvidenceMediaType.SCREEN -> "录屏"
}

internal fun androidVideoDurationMillis(
    source: FileInputStream,
    requireVideoTrack: Boolean
): Long? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(source.fd)
        // When a video track is required, a file without one yields null; a missing or non-numeric
        // duration also yields null.
        if (
            requireVideoTrack &&
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != "yes"
        ) {
            null
        } else {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    } finally {
        retriever.release()
    }
}
