/*
 * Wraps the evidence DAO and file store so capture files can be fingerprinted on the IO dispatcher
 * and photo drafts can be finalized or dropped. Fingerprinting reads size and modification time,
 * hashes through the file store, then reads both again so a file that changed during hashing is
 * rejected. Calls that change records run through update, and photo persistence first checks that
 * the stored record points at the capture's own JPEG.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.LocalCapture
import com.velbero.csj.data.files.LocalScreenCapture
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
) {
    suspend fun videoFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        fingerprint(accountId, file, EvidenceMediaType.VIDEO)
    }

    suspend fun audioFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        fingerprint(accountId, file, EvidenceMediaType.AUDIO)
    }

    suspend fun screenFingerprint(accountId: String, file: File): CaptureFingerprint = withContext(Dispatchers.IO) {
        // Screen recordings go through validateTimedMaterial instead of fingerprint, and only the
        // fingerprint from the returned pair is kept.
        validateTimedMaterial(accountId, file, EvidenceMediaType.SCREEN, null).first
    }

    suspend fun discardIncompleteScreen(accountId: String, capture: LocalScreenCapture): Unit = update {
        files.discardIncompleteScreen(accountId, capture)
    }

    private fun fingerprint(accountId: String, file: File, mediaType: EvidenceMediaType): CaptureFingerprint {
        val original = files.validatedOriginal(accountId, file, mediaType)
        val modifiedAt = original.lastModified()
        val sizeBytes = original.length()
        // A zero modification time or an empty file counts as unreadable, so a 0-byte file fails
        // here before any hashing starts.
        if (modifiedAt == 0L || sizeBytes <= 0L) {
            throw LocalMaterialFailure("原件不可读取")
        }
        val sha256 = files.digest(accountId, original, mediaType)
        // The original must be unchanged while it was being hashed.
        if (modifiedAt != original.lastModified() || sizeBytes != original.length()) {
            throw LocalMaterialFailure("读取时原件已变化")
        }
        return CaptureFingerprint(lastModifiedAt = modifiedAt, sizeBytes = sizeBytes, sha256Hex = sha256)
    }

    suspend fun persistPhotoDraft(accountId: String, capture: LocalCapture, scan: Boolean = true): EvidenceRecord = update {
        val record = requireRecord(accountId, capture.id)
        // check throws if the paths differ, so one capture cannot finalize another record's draft.
        check(record.jpegPath == capture.jpeg.absolutePath) { "照片路径与取证记录不一致" }
        // A null from photoJpeg means the JPEG is not on disk yet; scan is passed on unchanged.
        finalizePhotoDraft(record, photoJpeg(record) ?: throw LocalMaterialFailure("照片尚未写入本机"), scan)
    }

    suspend fun releaseUnsubmittedPhoto(accountId: String, evidenceId: String): Unit = update {
        // A missing record is a silent no-op, so releasing the same id twice does nothing the
        // second time.
        val record = dao.find(accountId, evidenceId) ?: return@update
        // Only an untimestamped photo draft that was never saved may be dropped.
        if (
            record.mediaType != EvidenceMediaType.PHOTO ||
            !record.pendingReview ||
            record.saved ||
            record.timestampAt != 0L ||
            record.tsaPath != null
        ) return@update
        dao.removeTimedDraft(accountId, evidenceId, EvidenceMediaType.PHOTO)
    }
}
