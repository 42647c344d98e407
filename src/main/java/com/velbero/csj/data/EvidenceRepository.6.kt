/*
 * Requests a timestamp for a screen-recording draft, then renames its local file to a target name
 * derived from the receipt, and finally writes the receipt. The record is stored with a pending
 * rename target before the move, and again with the new path after it. This lets
 * finishScreenRename handle a record whose file has already been moved. Fingerprint checks compare
 * the file with the stored hash, size and modification time.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
    private val service: EvidenceService
) {
    suspend fun submitScreenDraft(
        record: EvidenceRecord, queryFirst: Boolean
    ): EvidenceRecord {
        val request = timedCaptureRequest(record)
        // With queryFirst set, an existing timestamp is looked up first, and a null result falls
        // through to a new request.
        val receipt = (if (queryFirst) {
            service.findTimestamp(request.accountId, request.evidenceId)
        } else {
            null
        }) ?: try {
            service.requestTimestamp(request)
        } catch (failure: RetryableServiceFailure) {
            // The timed draft is removed only on a fresh submission; with queryFirst it is kept,
            // and the failure is rethrown either way.
            if (!queryFirst) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, EvidenceMediaType.SCREEN)
            }
            throw failure
        } catch (failure: BusinessFailure) {
            if (!queryFirst) {
                dao.removeTimedDraft(request.accountId, request.evidenceId, EvidenceMediaType.SCREEN)
            }
            throw failure
        }
        // The receipt must echo the exact request and carry a positive timestamp before any local
        // state changes.
        check(receipt.record.request == request && receipt.record.timestampAt > 0L) { "时间戳响应与录屏记录不一致" }

        val source = File(requireNotNull(record.jpegPath))
        val timedName = files.screenRenameTarget(
            record.accountId, source, receipt.screen?.fileName
        )
        val timed = record.copy(
            timestampAt = receipt.record.timestampAt,
            screenRenameTarget = timedName?.absolutePath
        )
        // The pending target is persisted before the move, so the record is never left pointing at
        // a missing path with no target.
        dao.put(timed)
        val renamed = finishScreenRename(timed)
        return writeReceipt(renamed, File(requireNotNull(renamed.jpegPath)), receipt)
    }

    private suspend fun finishScreenRename(
        record: EvidenceRecord,
        expected: CaptureFingerprint? = null
    ): EvidenceRecord {
        val currentPath = record.jpegPath
            ?: throw LocalMaterialFailure("找不到本机录屏路径")
        val current = File(currentPath)
        val timedTarget = record.screenRenameTarget?.let(::File)
        // A pending target with no source left means the file was already moved; verify it after the rename instead.
        val alreadyRenamed = timedTarget != null
            && Files.notExists(current.toPath(), LinkOption.NOFOLLOW_LINKS)
        if (!alreadyRenamed) checkScreenFingerprint(record, current, expected)
        // With no pending target, the record is returned unchanged once the source check passes.
        val renamed = timedTarget ?: return record
        val target = files.renameScreen(record.accountId, current, renamed)
        if (alreadyRenamed) checkScreenFingerprint(record, target, expected)
        val updated = record.copy(
            jpegPath = target.absolutePath, screenRenameTarget = null
        )
        dao.put(updated)
        return updated
    }

    @Throws(LocalMaterialFailure::class)
    private fun checkScreenFingerprint(
        record: EvidenceRecord,
        initial: File,
        expected: CaptureFingerprint?
    ) {
        val current = fingerprint(
            record.accountId, initial, EvidenceMediaType.SCREEN
        )
        // When the caller supplies expected, the whole fingerprint must also match it.
        val unchanged = current.sha256 == record.sha256
            && current.bytes == record.bytes
            && current.modifiedAt == record.screenModifiedAt
            && (expected == null || current == expected)
        if (!unchanged) {
            throw LocalMaterialFailure("录屏原件已发生变化，本次录屏无法继续申请")
        }
    }

}
