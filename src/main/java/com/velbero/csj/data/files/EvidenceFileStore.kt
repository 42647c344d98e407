/*
 * Every shared-storage evidence operation passes a permission and mount check first, then goes to
 * an EvidenceFiles instance rooted at the public Documents directory. Callers prepare a capture,
 * then validate, digest, timestamp or delete the resulting files. Each call is routed by
 * EvidenceMediaType to the matching EvidenceFiles method. Duration reads for video and screen
 * recordings validate the original first, then probe it as an MP4 through shared helpers that
 * check container metadata and per-track samples.
 */
package com.velbero.csj.data.files

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log
import com.velbero.csj.data.CaptureFingerprint
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.LocalMaterialFailure
import java.io.File
import java.nio.file.AccessDeniedException

class EvidenceFileStore(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so a long-lived store does not
     * keep the caller's context alive.
     */
    private val context = context.applicationContext
    private val documents = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOCUMENTS
    )
    /**
     * All file work below goes through this single EvidenceFiles, and every call passes the
     * account id along.
     */
    private val files = EvidenceFiles(documents)

    /**
     * Each prepare method throws AccessDeniedException before touching storage when access is
     * missing or storage is not mounted, then returns the capture handle EvidenceFiles creates.
     */
    fun prepare(accountId: String, capturedAt: Long): LocalCapture {
        requireStorageAccess()
        return files.prepare(accountId, capturedAt)
    }

    fun prepareVideo(accountId: String, capturedAt: Long): LocalVideoCapture {
        requireStorageAccess()
        return files.prepareVideo(accountId, capturedAt)
    }

    fun prepareAudio(accountId: String, capturedAt: Long): LocalAudioCapture {
        requireStorageAccess()
        return files.prepareAudio(accountId, capturedAt)
    }

    fun prepareScreen(accountId: String, capturedAt: Long): LocalScreenCapture {
        requireStorageAccess()
        return files.prepareScreen(accountId, capturedAt)
    }

    fun digest(
        accountId: String,
        file: File,
        mediaType: EvidenceMediaType = EvidenceMediaType.PHOTO,
    ): String {
        requireStorageAccess()
        // Photo is the default type, so a call with only account and file digests a JPEG.
        return when (mediaType) {
            EvidenceMediaType.PHOTO -> files.digest(accountId, file)
            EvidenceMediaType.VIDEO -> files.videoDigest(accountId, file)
            EvidenceMediaType.AUDIO -> files.audioDigest(accountId, file)
            EvidenceMediaType.SCREEN -> files.screenDigest(accountId, file)
        }
    }
    fun validatedJpeg(accountId: String, file: File): File {
        requireStorageAccess()
        return files.validatedJpeg(accountId, file)
    }

    fun validatedOriginal(
        accountId: String,
        file: File,
        mediaType: EvidenceMediaType,
    ): File {
        requireStorageAccess()
        return when (mediaType) {
            EvidenceMediaType.PHOTO -> files.validatedJpeg(accountId, file)
            EvidenceMediaType.VIDEO -> files.validatedVideo(accountId, file)
            EvidenceMediaType.AUDIO -> files.validatedAudio(accountId, file)
            EvidenceMediaType.SCREEN -> files.validatedScreen(accountId, file)
        }
    }

    fun validatedTimestamp(
        accountId: String,
        file: File,
        mediaType: EvidenceMediaType,
    ): File {
        requireStorageAccess()
        return when (mediaType) {
            EvidenceMediaType.PHOTO -> files.validatedTimestamp(accountId, file)
            EvidenceMediaType.VIDEO -> files.validatedVideoTimestamp(accountId, file)
            EvidenceMediaType.AUDIO -> files.validatedAudioTimestamp(accountId, file)
            EvidenceMediaType.SCREEN -> files.validatedScreenTimestamp(accountId, file)
        }
    }

    /**
     * Never throws. Validation or scanner start-up failures are only logged, and a null URI in the
     * callback means the system did not index the photo.
     */
    fun scan(accountId: String, file: File) {
        try {
            val jpeg = validatedJpeg(accountId, file)
            MediaScannerConnection.scanFile(
                context,
                arrayOf(jpeg.path),
                arrayOf("image/jpeg")
            ) { _, uri ->
                if (uri == null) {
                    Log.w(TAG, "系统相册未收录照片 ${jpeg.parentFile?.name}")
                }
            }
        } catch (exception: Exception) {
            Log.w(TAG, "无法启动系统相册收录", exception)
        }
    }

    fun writeTimestamp(
        accountId: String,
        file: File,
        bytes: ByteArray,
        mediaType: EvidenceMediaType,
    ): File {
        requireStorageAccess()
        return when (mediaType) {
            EvidenceMediaType.PHOTO -> files.writeTimestamp(accountId, file, bytes)
            EvidenceMediaType.VIDEO -> files.writeVideoTimestamp(accountId, file, bytes)
            EvidenceMediaType.AUDIO -> files.writeAudioTimestamp(accountId, file, bytes)
            EvidenceMediaType.SCREEN -> files.writeScreenTimestamp(accountId, file, bytes)
        }
    }

    /**
     * Unlike most methods, the empty-capture deletes silently do nothing when access is not
     * granted instead of throwing, and they skip the mount-state check.
     */
    fun deleteEmptyCapture(accountId: String, capture: LocalCapture) {
        if (EvidenceStorageAccess.isGranted(context)) {
            files.deleteEmptyCapture(accountId, capture)
        }
    }

    fun deleteEmptyVideoCapture(accountId: String, capture: LocalVideoCapture) {
        if (EvidenceStorageAccess.isGranted(context)) {
            files.deleteEmptyVideoCapture(accountId, capture)
        }
    }

    fun deleteVideoDraft(accountId: String, evidenceId: String, file: File) {
        requireStorageAccess()
        files.deleteVideoDraft(accountId, evidenceId, file)
    }

    fun discardAudioCapture(accountId: String, capture: LocalAudioCapture) {
        requireStorageAccess()
        files.discardAudioCapture(accountId, capture)
    }

    fun deleteAudioDraft(accountId: String, evidenceId: String, file: File) {
        requireStorageAccess()
        files.deleteAudioDraft(accountId, evidenceId, file)
    }

    fun discardIncompleteScreen(accountId: String, capture: LocalScreenCapture) {
        requireStorageAccess()
        files.discardIncompleteScreen(accountId, capture)
    }

    internal fun deleteScreenDraft(
        accountId: String,
        evidenceId: String,
        file: File,
        renameTarget: File?,
        fingerprint: CaptureFingerprint,
    ) {
        requireStorageAccess()
        files.deleteScreenDraft(accountId, evidenceId, file, renameTarget, fingerprint)
    }

    internal fun screenRenameTarget(accountId: String, original: File, name: String?): File? {
        requireStorageAccess()
        return files.screenRenameTarget(accountId, original, name)
    }

    internal fun renameScreen(accountId: String, original: File, target: File): File {
        requireStorageAccess()
        return files.renameScreen(accountId, original, target)
    }

    fun audioDurationMillis(accountId: String, file: File): Long {
        requireStorageAccess()
        return files.audioDurationMillis(accountId, file)
    }

    /**
     * Requires a playable video track and a playable audio track, comparing only the part of each
     * MIME type before the slash. For example, video/avc and audio/mp4a-latm reduce to video and
     * audio and pass, while video alone fails with LocalMaterialFailure.
     */
    fun videoDurationMillis(accountId: String, file: File): Long = mp4DurationMillis(
        validatedOriginal(accountId, file, EvidenceMediaType.VIDEO),
        "录像",
    ) { tracks ->
        tracks.map { it.substringBefore('/') }.let { types ->
            types.contains("video") && types.contains("audio")
        }
    }

    /**
     * Relies on the default of probeScreenRecording, so a screen recording with no microphone
     * track is accepted.
     */
    fun screenDurationMillis(accountId: String, file: File): Long =
        probeScreenRecording(
            validatedOriginal(accountId, file, EvidenceMediaType.SCREEN),
        )

    /**
     * Permission is checked before mount state, and both failures name the Documents path in the
     * exception.
     */
    private fun requireStorageAccess() {
        if (!EvidenceStorageAccess.isGranted(context)) {
            throw AccessDeniedException(documents.path, null, "请授权共享存储访问权限")
        }
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            throw AccessDeniedException(documents.path, null, "共享存储当前不可写")
        }
    }

    private companion object {
        const val TAG = "EvidenceFileStore"
    }
}

/**
 * Accepts a recording only if an H.264 track yields a first sample. With requireMicrophone true,
 * an AAC track must also yield one. Returns the container's duration in milliseconds.
 */
fun probeScreenRecording(
    file: File,
    requireMicrophone: Boolean = false,
): Long = mp4DurationMillis(file, "录屏") { tracks ->
    tracks.contains(MediaFormat.MIMETYPE_VIDEO_AVC) &&
        (!requireMicrophone || tracks.contains(MediaFormat.MIMETYPE_AUDIO_AAC))
}

/**
 * Rejects files that are not video/mp4 or whose duration metadata is missing, unparseable or not
 * positive. It then collects the MIME types of tracks with a readable first sample and lets
 * validTracks decide; label goes into the failure messages.
 */
private fun mp4DurationMillis(
    file: File,
    label: String,
    validTracks: (Set<String>) -> Boolean,
): Long {
    val retriever = MediaMetadataRetriever()
    val extractor = MediaExtractor()
    return try {
        retriever.setDataSource(file.absolutePath)
        val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
        val durationMillis = retriever.extractMetadata(
            MediaMetadataRetriever.METADATA_KEY_DURATION,
        )?.toLongOrNull()
        if (mimeType != "video/mp4" || durationMillis == null || durationMillis <= 0L) {
            throw LocalMaterialFailure("${label}未生成有效的 MP4")
        }

        extractor.setDataSource(file.absolutePath)
        // Only tracks that actually yield a readable first sample count.
        val tracks = buildSet {
            repeat(extractor.trackCount) { index ->
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                // Selecting one track at a time and unselecting it afterwards means
                // sampleTrackIndex can only report this track, so each track is tested alone.
                extractor.selectTrack(index)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                // If the seek yields no sample, sampleTrackIndex differs from index or sampleTime
                // is negative, and the MIME is left out.
                val firstSample = extractor.sampleTrackIndex == index && extractor.sampleTime >= 0
                extractor.unselectTrack(index)
                if (mime != null && firstSample) add(mime)
            }
        }
        if (!validTracks(tracks)) throw LocalMaterialFailure("${label}缺少可用的音视频轨道")
        durationMillis
    } catch (failure: LocalMaterialFailure) {
        throw failure
    } catch (exception: Exception) {
        throw LocalMaterialFailure("无法读取${label}原件", exception)
    } finally {
        // The nested finally still releases the retriever if releasing the extractor throws.
        try {
            extractor.release()
        } finally {
            retriever.release()
        }
    }
}
