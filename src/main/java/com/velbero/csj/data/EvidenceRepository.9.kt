/*
 * Removes timed-capture evidence records for an account: the abandon and delete entry points each
 * look up a record, check that it may be removed, and pass it to requestTimedCaptureRemoval. That
 * method saves the record with the abandoning flag set and then finishes the removal.
 * reconcileVideoAbandons later retries every removal still flagged for the account. All public
 * work runs inside update.
 */
package com.velbero.csj.data

import java.util.concurrent.CancellationException

class EvidenceRepository(
    private val dao: EvidenceDao
) {
    private suspend fun abandonTimedCapture(accountId: String, evidenceId: String, mediaType: EvidenceMediaType) = update {
        val record = dao.find(accountId, evidenceId)
        // A missing record is a no-op, so repeating the call after a completed removal succeeds.
        if (record == null) {
            // Nothing left to abandon.
        } else {
            // Only an unsaved record that is pending review and has the requested media type may
            // be abandoned; anything else throws.
            if (record.mediaType != mediaType || !record.pendingReview || record.saved) {
                error("只有未保存的待处理${mediaType.timedCaptureName()}可以放弃")
            }
            requestTimedCaptureRemoval(record)
        }
    }

    suspend fun deleteSavedLocalVideo(accountId: String, evidenceId: String) = update {
        val record = dao.find(accountId, evidenceId)
        if (record == null) {
            // Nothing left to delete.
        } else {
            if (!record.canRemoveSavedLocalVideo) {
                error("这条录像当前不能删除")
            }
            requestTimedCaptureRemoval(record)
        }
    }

    suspend fun deleteSavedLocalAudio(accountId: String, evidenceId: String) = update {
        val record = dao.find(accountId, evidenceId)
        if (record == null) {
            return@update
        }
        if (!record.canRemoveSavedLocalAudio) {
            error("这条录音当前不能删除")
        }
        requestTimedCaptureRemoval(record)
    }

    // Finishes every pending removal; the first failure is rethrown once all records were tried.
    suspend fun reconcileVideoAbandons(accountId: String): Unit = update {
        var firstFailure: Exception? = null
        // A failure on one record does not stop the others from being tried.
        dao.abandoningTimedCaptures(accountId).forEach { record ->
            try {
                finishTimedCaptureRemoval(record)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                if (firstFailure == null) {
                    firstFailure = failure
                }
            }
        }
        firstFailure?.let { throw it }
    }

    // Persists the abandoning flag first, then completes the removal.
    private suspend fun requestTimedCaptureRemoval(record: EvidenceRecord) {
        // SCREEN records may lack jpegPath; every other type needs one.
        if (record.jpegPath == null && record.mediaType != EvidenceMediaType.SCREEN) {
            error("找不到本机${record.mediaType.timedCaptureName()}路径")
        }
        val deleting = record.copy(
            abandoningTimedCapture = true
        )
        // Saving the flag before finishing means a removal that fails midway stays recorded as
        // abandoning.
        dao.put(deleting)
        finishTimedCaptureRemoval(deleting)
    }

}
