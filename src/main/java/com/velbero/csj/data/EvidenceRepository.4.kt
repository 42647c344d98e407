/*
 * Registers locally captured photo, video, audio and screen recordings as evidence records in the
 * DAO, after checking that the file on disk is the unchanged original. Timed captures run inside
 * update: validateTimedMaterial fingerprints the file and measures its duration, and then either
 * an existing draft is resumed or a new record is stored and passed to submitTimedDraft. Photos
 * take a separate path, where an empty reservation record is filled with the finished JPEG's size
 * and hash. Every path shares the file store and the DAO, and new timed records are written only
 * after their file passes validation.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.LocalAudioCapture
import com.velbero.csj.data.files.LocalCapture
import com.velbero.csj.data.files.LocalScreenCapture
import com.velbero.csj.data.files.LocalVideoCapture
import java.io.File
import java.io.IOException

/**
 * Holds no state of its own beyond dao and files, so everything a call depends on lives in those
 * two collaborators.
 */
class EvidenceRepository internal constructor(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore
) {
    private suspend fun finalizePhotoDraft(
        record: EvidenceRecord,
        jpeg: File,
        scan: Boolean
    ): EvidenceRecord {
        // Both I/O and security failures while hashing are rewrapped as LocalMaterialFailure, so
        // callers handle a single local-material error type.
        val fingerprint = try {
            fingerprint(record.accountId, jpeg, EvidenceMediaType.PHOTO)
        } catch (e: IOException) {
            throw LocalMaterialFailure("无法核验原照片", e)
        } catch (e: SecurityException) {
            throw LocalMaterialFailure("无法核验原照片", e)
        }
        // A reservation that already carries a size and hash is treated as final: the JPEG must
        // match it exactly, and on a mismatch the call throws without writing anything.
        if (!record.isEmptyPhotoReservation()) {
            if (record.bytes != fingerprint.bytes || record.sha256 != fingerprint.sha256) {
                throw LocalMaterialFailure("照片文件已发生变化，本次拍照无法继续申请。")
            }
            return record
        }
        // An empty reservation takes over the size and hash of the finished JPEG.
        val filled = record.copy(sha256 = fingerprint.sha256, bytes = fingerprint.bytes)
        dao.put(filled)
        // The media scan runs only after the filled record is saved, and only when scan is true.
        if (scan) {
            files.scan(record.accountId, jpeg)
        }
        return filled
    }

    /**
     * The capture file is deleted before the DAO row. If jpegPath is null, requireNotNull throws
     * before anything is removed.
     */
    private suspend fun removeEmptyPhotoDraft(record: EvidenceRecord) {
        files.deleteEmptyCapture(record.accountId, LocalCapture(record.id, File(requireNotNull(record.jpegPath))))
        dao.removeEmptyPhotoDraft(record.accountId, record.id)
    }

    /**
     * Location is attached only when both coordinates are present. For example, latitude 31.2 with
     * a null longitude gives a request with no GeoPoint.
     */
    private fun EvidenceRecord.photoTimestampRequest(): TimestampRequest = TimestampRequest(
        accountId,
        id,
        capturedAt,
        sha256,
        bytes,
        if (latitude == null || longitude == null) null else GeoPoint(latitude, longitude)
    )

    /**
     * latestLocation is called only after validation passes and canRequestTimestamp returns true,
     * so the position is read at the last step before the record is built.
     */
    suspend fun registerVideo(
        accountId: String,
        capture: LocalVideoCapture,
        capturedAt: Long,
        latestLocation: () -> GeoPoint,
        expectedFingerprint: CaptureFingerprint? = null,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = registerTimedCapture(
        accountId,
        capture.id,
        capture.file,
        capturedAt,
        latestLocation,
        EvidenceMediaType.VIDEO,
        expectedFingerprint,
        canRequestTimestamp
    )

    /**
     * The fixed location is wrapped in a lambda so audio can share registerTimedCapture with
     * video.
     */
    suspend fun registerAudio(
        accountId: String,
        capture: LocalAudioCapture,
        capturedAt: Long,
        location: GeoPoint,
        expectedFingerprint: CaptureFingerprint? = null,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = registerTimedCapture(
        accountId,
        capture.id,
        capture.file,
        capturedAt,
        { location },
        EvidenceMediaType.AUDIO,
        expectedFingerprint,
        canRequestTimestamp
    )

    suspend fun registerScreen(
        accountId: String,
        capture: LocalScreenCapture,
        capturedAt: Long,
        elapsedMillis: Long,
        location: GeoPoint,
        remark: String,
        expectedFingerprint: CaptureFingerprint?,
        canRequestTimestamp: () -> Boolean = { true }
    ): EvidenceRecord = update {
        // The recording is finalized first, so validation fingerprints and times the finished
        // file.
        files.finalizeVideo(accountId, capture)
        val (fingerprint, _) = validateTimedMaterial(
            accountId, capture.file, EvidenceMediaType.SCREEN, expectedFingerprint
        )
        // With no network, the finalized file stays on disk and no record is written. The
        // RetryableServiceFailure lets the caller try again.
        if (!canRequestTimestamp()) {
            val label = EvidenceMediaType.SCREEN.timedCaptureName()
            throw RetryableServiceFailure("当前未联网，${label}已保留。请检查网络后重试。")
        }
        val record = EvidenceRecord(
            accountId = accountId,
            id = capture.id,
            capturedAt = capturedAt,
            durationMinutes = 0L,
            sha256 = fingerprint.sha256,
            bytes = fingerprint.bytes,
            latitude = location.latitude,
            longitude = location.longitude,
            jpegPath = capture.file.absolutePath,
            autoVerified = true,
            mediaType = EvidenceMediaType.SCREEN,
            durationMillis = elapsedMillis,
            screenRemark = ScreenRemarkDomain.canonical(remark)
        )
        // The record is saved before submission, so a failure inside submitTimedDraft still leaves
        // a stored draft.
        dao.put(record)
        submitTimedDraft(record, capture.file, queryFirst = false)
    }

    private suspend fun registerTimedCapture(
        accountId: String,
        evidenceId: String,
        file: File,
        capturedAt: Long,
        latestLocation: () -> GeoPoint?,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint?,
        canRequestTimestamp: () -> Boolean
    ): EvidenceRecord = update {
        val label = mediaType.timedCaptureName()
        // The file's parent directory must be named after the evidence id. A file under a folder
        // named abc passes for id abc; for id xyz, require throws IllegalArgumentException.
        require(file.parentFile?.name == evidenceId) { "$label\u76ee\u5f55\u4e0e\u8bc1\u636e\u7f16\u53f7\u4e0d\u5339\u914d" }

        // An existing record means this is a retry. Its stored path must equal this file, and then
        // resumeTimedDraft takes over with no fresh validation here.
        dao.find(accountId, evidenceId)?.let { existing ->
            check(existing.jpegPath == file.absolutePath)
            return@update resumeTimedDraft(existing, mediaType, expectedFingerprint)
        }

        // Only audio checks for another pending record before a new one is created.
        if (mediaType == EvidenceMediaType.AUDIO) requireNoPendingAudio(accountId)
        val (fingerprint, durationMillis) = validateTimedMaterial(
            accountId, file, mediaType, expectedFingerprint
        )

        if (!canRequestTimestamp()) {
            throw RetryableServiceFailure("当前未联网，${label}已保留。请检查网络后重试。")
        } else {
            val location = latestLocation()
            val record = EvidenceRecord(
                accountId = accountId,
                id = evidenceId,
                capturedAt = capturedAt,
                durationMinutes = 0L,
                sha256 = fingerprint.sha256,
                bytes = fingerprint.bytes,
                latitude = location?.latitude,
                longitude = location?.longitude,
                jpegPath = file.absolutePath,
                autoVerified = true,
                mediaType = mediaType,
                durationMillis = durationMillis
            )
            dao.put(record)
            submitTimedDraft(record, file, queryFirst = false)
        }
    }

    private fun validateTimedMaterial(
        accountId: String,
        file: File,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint?
    ): Pair<CaptureFingerprint, Long> {
        // Size and modification time are read before the duration probe and hashing, so a change
        // made while those run is caught by the later comparison.
        val validated = files.validatedOriginal(accountId, file, mediaType)
        val expectedModified = validated.lastModified()
        val expectedBytes = validated.length()
        val durationMillis = when (mediaType) {
            EvidenceMediaType.VIDEO -> files.videoDurationMillis(accountId, validated)
            EvidenceMediaType.AUDIO -> files.audioDurationMillis(accountId, validated)
            EvidenceMediaType.SCREEN -> files.screenDurationMillis(
                accountId,
                validated
            )

            // A PHOTO reaching this branch throws IllegalStateException, because photos have no
            // capture duration.
            EvidenceMediaType.PHOTO -> error("照片没有采集时长")
        }
        val fingerprint = fingerprint(accountId, validated, mediaType)
        // A mismatch in time or size, or with a non-null expectedFingerprint, ends the request.
        // When expectedFingerprint is null, only the before-and-after comparison applies.
        if (fingerprint.modifiedAt != expectedModified || fingerprint.bytes != expectedBytes || expectedFingerprint != null && fingerprint != expectedFingerprint) {
            val label = mediaType.timedCaptureName()
            throw LocalMaterialFailure("$label\u539f\u4ef6\u5df2\u53d1\u751f\u53d8\u5316\uff0c\u672c\u6b21$label\u65e0\u6cd5\u7ee7\u7eed\u7533\u8bf7")
        }
        return fingerprint to durationMillis
    }

}
