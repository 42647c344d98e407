/*
 * Restores, saves and prepares payment orders for evidence records, running each flow inside
 * update after loading the record by account and evidence id. prepareOrder resolves the local
 * timestamp, checks the video and timestamp files, marks the record saved, uploads unless already
 * verified, then stores a quote. The DAO row is written before and after the upload, so the stored
 * upload status follows its progress or failure.
 */
package com.velbero.csj.data

import java.io.File
import java.util.concurrent.CancellationException

// This file shows one part of the EvidenceRepository class. The part covers the
// restore, save and prepare-order flows for evidence records. The members below
// are declared in other parts of the class and are used here:
//
//   private suspend fun saveLocal(record: EvidenceRecord): EvidenceRecord
//   private suspend fun resolveLocalTimestamp(record: EvidenceRecord): EvidenceRecord
//   private suspend fun markSaved(record: EvidenceRecord): EvidenceRecord
//   private suspend fun ensureTimestamp(record: EvidenceRecord): EvidenceRecord
//   private suspend fun checkedFiles(record: EvidenceRecord): Pair<File, File>
//   private suspend fun requireRecord(accountId: String, id: String): EvidenceRecord
//   private suspend fun <T> update(block: suspend () -> T): T
class EvidenceRepository(private val dao: EvidenceDao, private val service: EvidenceService) {
    suspend fun restoreMaterials(accountId: String, evidenceId: String) = update { ensureTimestamp(requireRecord(accountId, evidenceId)) }

    suspend fun save(accountId: String, evidenceId: String) = update { saveLocal(requireRecord(accountId, evidenceId)) }

    suspend fun prepareOrder(accountId: String, evidenceId: String, onProgress: (Int) -> Unit) = update {
        val current = requireRecord(accountId, evidenceId)
        // Pending or paid records return unchanged, so a repeated call does not request a new
        // quote.
        if (current.payment in setOf(PaymentStatus.PENDING, PaymentStatus.PAID)) return@update current
        // A record confirmed on the legacy screen or with an issued certificate fails here with
        // IllegalStateException.
        check(!current.legacyScreenConfirmed && current.certificate != CertificateStatus.ISSUED) { "该证据已经认证或出证" }
        var record = resolveLocalTimestamp(current)
        // The timestamp step may set legacyScreenConfirmed; such a record returns without upload
        // or quote.
        if (record.legacyScreenConfirmed) return@update record
        val (video, timestamp) = checkedFiles(record)
        record = markSaved(record)
        if (record.upload != UploadStatus.VERIFIED) {
            dao.put(record.copy(upload = UploadStatus.UPLOADING))
            // Cancellation is rethrown before the generic handler, so a cancelled upload is not
            // stored as FAILED and stays UPLOADING.
            try {
                service.upload(accountId, evidenceId, video, timestamp, onProgress)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                dao.put(record.copy(upload = UploadStatus.FAILED))
                throw error
            }
            record = record.copy(upload = UploadStatus.VERIFIED)
            dao.put(record)
        }
        // A quote is requested only once the upload is verified, either earlier or just now.
        val quote = service.quote(accountId, evidenceId)
        record = record.copy(orderId = quote.id, amountCents = quote.amountCents, expiresAt = quote.expiresAt)
        dao.put(record)
        return@update record
    }
}
