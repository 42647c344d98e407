/*
 * Resumes timed-capture evidence drafts (video or audio) and submits them to a timestamp service,
 * saving the results through the DAO. resumeTimedDraft checks the record's type, its state and the
 * fingerprint of the local original. It then either confirms an existing timestamp or calls
 * submitTimedDraft, which gets a receipt, checks it, stores the timestamp and writes the receipt.
 */
package com.velbero.csj.data

import java.io.File

class EvidenceRepository internal constructor(
    private val dao: EvidenceDao,
    private val service: EvidenceService,
) {
    private suspend fun submitTimedDraft(record: EvidenceRecord, original: File, queryFirst: Boolean): EvidenceRecord {
        val request = record.timedCaptureRequest()
        // Reuse an existing receipt when asked to; a failed new request discards the draft before rethrowing.
        val receipt = (if (queryFirst) service.findTimestamp(request.accountId, request.evidenceId) else null)
            ?: try {
                service.requestTimestamp(request)
            } catch (failure: RetryableServiceFailure) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, record.mediaType)
                throw failure
            } catch (failure: BusinessFailure) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, record.mediaType)
                throw failure
            }
        // The receipt must carry exactly the request that was built; a mismatch throws before
        // anything is stored.
        if (receipt.record.request != request) throw IllegalStateException("时间戳响应与${record.mediaType.timedCaptureName()}记录不一致")
        val updated = record.copy(timestampAt = receipt.record.timestampAt)
        // The timestamp is stored before writeReceipt runs, so a later resume sees timestampAt > 0
        // and calls ensureTimestamp instead of requesting again.
        dao.put(updated)
        return writeReceipt(updated, original, receipt)
    }

    suspend fun abandonVideo(accountId: String, evidenceId: String) = abandonTimedCapture(accountId, evidenceId, EvidenceMediaType.VIDEO)
    suspend fun abandonAudio(accountId: String, evidenceId: String) = abandonTimedCapture(accountId, evidenceId, EvidenceMediaType.AUDIO)

    private suspend fun resumeTimedDraft(
        record: EvidenceRecord,
        mediaType: EvidenceMediaType,
        expectedFingerprint: CaptureFingerprint? = null,
    ): EvidenceRecord {
        val name = mediaType.timedCaptureName()
        check(record.mediaType == mediaType) { "证据类型不是$name" }
        check(!record.videoAbandoning) { "${name}正在删除" }
        // Saved records come back unchanged, without reading the original.
        if (record.saved) return record
        check(record.pendingReview) { "该${name}申请不能恢复" }
        val original = previewFile(record)
            ?: throw LocalMaterialFailure("${name}原件丢失或无法读取")
        val current = fingerprint(record.accountId, original, mediaType)
        // Byte count and SHA-256 must match the stored values; expectedFingerprint is compared
        // only when given, since a null makes the let result null and "== true" false.
        if (
            current.bytes != record.bytes ||
            current.sha256 != record.sha256 ||
            expectedFingerprint?.let { current != it } == true
        ) {
            throw LocalMaterialFailure("${name}原件已发生变化，本次${name}无法继续申请")
        }
        // queryFirst is true, so a retry first looks for a receipt left by an earlier attempt.
        return if (record.timestampAt > 0L) ensureTimestamp(record) else submitTimedDraft(record, original, true)
    }
}
