/*
 * Stores screen-recording certificates and brings local evidence records to a saved state.
 * saveLocal first resolves a timestamp, either by resuming an unsaved screen draft or through
 * ensureTimestamp. It then runs checkedFiles and marks the record saved. ensureTimestamp reuses a
 * stored timestamp file that still validates. Otherwise it fetches the service receipt, checks it
 * against the record's hash, size and request, and writes it. Every changed record is persisted
 * with dao.put.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore

// This file shows part 14 of 15 of the EvidenceRepository class. This part holds the
// routines that store screen certificates and save, timestamp and mark local evidence
// records. The members used here that are declared in other parts of the class:
//   private fun isEmptyPhotoReservation(record: EvidenceRecord): Boolean
//   private suspend fun finalizePhotoDraft(record: EvidenceRecord, jpeg: File, scan: Boolean): EvidenceRecord
//   private fun photoTimestampRequest(record: EvidenceRecord): TimestampRequest
//   suspend fun resumeScreenDraft(record: EvidenceRecord, fingerprint: CaptureFingerprint? = null): EvidenceRecord
//   suspend fun previewFile(record: EvidenceRecord): File?
//   private suspend fun writeReceipt(record: EvidenceRecord, original: File, receipt: TimestampReceipt): EvidenceRecord
//   private suspend fun checkedFiles(record: EvidenceRecord): Pair<File, File>
//   private fun timedCaptureRequest(record: EvidenceRecord): TimestampRequest
//   private fun saveCertificate(accountId: String, evidenceId: String, bytes: ByteArray): String
class EvidenceRepository(
    internal val dao: EvidenceDao,
    internal val files: EvidenceFileStore,
    private val service: EvidenceService,
) {
    /**
     * An empty PDF fails before anything is written; only the ISSUED copy carrying the stored path
     * is persisted and returned.
     */
    private suspend fun storeScreenCertificate(record: EvidenceRecord, pdf: ByteArray): EvidenceRecord {
        check(pdf.isNotEmpty()) { "录屏证书为空" }
        val path = saveCertificate(record.accountId, record.id, pdf)
        val issued = record.copy(
            certificateStatus = CertificateStatus.ISSUED,
            certificatePath = path,
        )
        dao.put(issued)
        return issued
    }

    private suspend fun saveLocal(record: EvidenceRecord): EvidenceRecord {
        val timed = resolveLocalTimestamp(record)
        // The returned pair is discarded; the call matters only because a failure stops the save
        // before markSaved.
        checkedFiles(timed)
        return markSaved(timed)
    }

    private suspend fun resolveLocalTimestamp(record: EvidenceRecord): EvidenceRecord {
        if (record.mediaType == EvidenceMediaType.SCREEN && !record.saved) {
            return resumeScreenDraft(record)
        }
        return ensureTimestamp(record)
    }

    private suspend fun markSaved(record: EvidenceRecord): EvidenceRecord {
        // A record already saved with no pending review comes back unchanged and without a DAO
        // write, so repeated saves are no-ops.
        if (record.saved && !record.pendingReview) return record
        // Saving also clears the review state attached to the record.
        return record.copy(
            saved = true,
            pendingReview = false,
            reviewReason = null,
            reviewRequestedAt = null,
        ).also { dao.put(it) }
    }

    private suspend fun ensureTimestamp(record: EvidenceRecord): EvidenceRecord {
        val original = previewFile(record)
            ?: throw LocalMaterialFailure("原件丢失或无法读取")
        val photo = record.mediaType == EvidenceMediaType.PHOTO
        if (photo) {
            if (isEmptyPhotoReservation(record)) {
                throw LocalMaterialFailure("请先完成原照片的登记")
            }
            finalizePhotoDraft(record, original, false)
        }
        // A failed validation becomes null, which sends control to the receipt path instead of
        // aborting.
        val timestamped = runCatching {
            files.validatedTimestamp(record.accountId, original, record.mediaType)
        }.getOrNull()
        // For a photo, the stored file is reused only if timestampAt is already set. A photo with
        // timestampAt 0 always refetches, even when its file validates.
        if ((!photo || record.timestampAt > 0L) && record.tsaPath != null && timestamped?.absolutePath == record.tsaPath && record.tsaSha256 != null) {
            return record
        }
        val receipt = service.findTimestamp(record.accountId, record.id)
            ?: throw LocalMaterialFailure("时间戳文件暂不可用")
        // A hash or size mismatch throws IllegalStateException, so a receipt for other bytes is
        // never written.
        check(receipt.record.request.sha256 == record.sha256 && receipt.record.request.bytes == record.bytes)
        val request = if (photo) photoTimestampRequest(record) else timedCaptureRequest(record)
        check(receipt.record.request == request)
        val timed = record.copy(timestampAt = receipt.record.timestampAt)
        if (!photo) return writeReceipt(timed, original, receipt)
        // For example, a stored 1000 with receipt 1000 passes, receipt 1001 throws, and a stored 0
        // accepts any positive time.
        check(timed.timestampAt > 0L && (record.timestampAt == 0L || timed.timestampAt == record.timestampAt)) { "时间戳响应与拍摄记录不一致" }
        // The record is written only when the receipt changed timestampAt.
        if (timed != record) dao.put(timed)
        // Finalizing again uses the timed record, so the draft carries the receipt time.
        finalizePhotoDraft(timed, original, false)
        return writeReceipt(timed, original, receipt)
    }

}
