/*
 * Manages screen-recording evidence records by pairing a local DAO with a remote service, running
 * each operation inside update. Abandoning is allowed only for a pending, unsaved screen
 * recording. Finishing delivery takes an already confirmed recording through upload and then
 * certificate issuance, saving the status after each step so a retry skips what already succeeded.
 * An error from either step is held until both steps have been tried, then the first one is
 * thrown.
 */
package com.velbero.csj.data

import java.io.File
import java.util.concurrent.CancellationException

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val service: EvidenceService
) {

    /** Abandons a pending screen recording by requesting timed removal of its capture. */
    suspend fun abandonScreen(accountId: String, evidenceId: String) = update {
        // A missing record makes abandoning a silent no-op rather than an error.
        val record = dao.find(accountId, evidenceId) ?: return@update
        check(record.mediaType == EvidenceMediaType.SCREEN && record.pendingReview && !record.saved) {
            "只有待处理的录屏可以放弃"
        }
        requestTimedCaptureRemoval(record)
    }

    /** Finishes an already confirmed screen recording and retries only missing steps. */
    suspend fun finishScreenDelivery(
        accountId: String,
        evidenceId: String,
        onProgress: (Int) -> Unit
    ): EvidenceRecord = update {
        val initial = requireRecord(accountId, evidenceId)
        check(initial.legacyScreenConfirmed) { "该录屏需要通过申请出证交付" }
        var current = initial
        var deferredError: Exception? = null

        // Upload runs only when a JPEG path exists and is not yet verified; a verified record goes
        // straight to the certificate check.
        if (current.jpegPath != null && current.upload != UploadStatus.VERIFIED) {
            current = current.copy(upload = UploadStatus.UPLOADING)
            // UPLOADING is saved before the network call, so the in-progress state is stored.
            dao.put(current)
            try {
                current = ensureTimestamp(current)
                val media = checkedFiles(current)
                service.upload(accountId, evidenceId, media.first, media.second, onProgress)
                current = current.copy(upload = UploadStatus.VERIFIED, cloudStatus = CloudStatus.SAVED)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                current = current.copy(upload = UploadStatus.FAILED)
                deferredError = exception
            }
            dao.put(current)
        }

        // The certificate is reissued when its status is not ISSUED or its file is missing, even
        // if the upload just failed.
        if (current.certificate != CertificateStatus.ISSUED ||
            current.certificatePath == null ||
            !File(current.certificatePath).isFile
        ) {
            try {
                current = storeScreenCertificate(current, service.issueScreenCertificate(accountId, evidenceId))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                current = current.copy(certificate = CertificateStatus.FAILED)
                dao.put(current)
                // An earlier upload error takes priority over this certificate error.
                deferredError = deferredError ?: exception
            }
        }

        deferredError?.let { throw it }
        current
    }
}
