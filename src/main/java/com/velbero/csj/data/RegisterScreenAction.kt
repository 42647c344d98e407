/*
 * Turns a finished screen recording into a stored evidence record and submits it through the
 * repository. The capture's parent directory must be named after its id. An existing record with
 * that id is resumed only if its path shares that directory. Otherwise the material is
 * fingerprinted first and the network checked after, so going offline throws a retryable failure
 * while the recording stays on disk.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.LocalScreenCapture
import java.io.File

internal class RegisterScreenAction(
    private val capture: LocalScreenCapture,
    private val elapsedMillis: Long,
    private val repository: EvidenceRepository,
    private val accountId: String,
    private val expectedFingerprint: CaptureFingerprint,
    private val canRequestTimestamp: () -> Boolean,
    private val remark: String,
    private val capturedAt: Long,
    private val location: GeoPoint?,
) {
    suspend fun register(): EvidenceRecord {
        if (capture.file.parentFile?.name != capture.id) throw IllegalArgumentException("录屏目录与证据编号不匹配")
        require(elapsedMillis >= 0) { "无效的录屏计时" }
        val dao = repository.dao
        dao.find(accountId, capture.id)?.let { existing ->
            if (existing.jpegPath?.let(::File)?.parentFile != capture.file.parentFile)
                check(false) { "录屏目录不匹配" }
            return repository.resumeScreenDraft(existing, expectedFingerprint)
        }
        // Reached only for a new id, so a pending screen never blocks resuming an existing draft.
        repository.requireNoPendingScreen(accountId)
        val (fingerprint, durationMillis) = repository.validateTimedMaterial(
            accountId, capture.file, EvidenceMediaType.SCREEN, expectedFingerprint)
        if (!canRequestTimestamp()) throw RetryableServiceFailure("当前未联网，录屏已保留。请检查网络后重试。")
        // Display name falls back to the file name and always carries an .mp4 suffix.
        val label = remark.trim().ifEmpty { capture.file.name }.let { if (it.endsWith(".mp4", true)) it else "$it.mp4" }
        val record = EvidenceRecord(accountId, capture.id, capturedAt, 0L, fingerprint.sha256, fingerprint.bytes,
            location?.latitude, location?.longitude, capture.file.absolutePath, null, null, pendingReview = true,
            mediaType = EvidenceMediaType.SCREEN, durationMillis = durationMillis, screenModifiedAt = fingerprint.modifiedAt,
            screenDisplayName = label, screenElapsedMillis = elapsedMillis)
        // The record is already stored when submitScreenDraft runs.
        dao.put(record)
        return repository.submitScreenDraft(record, queryFirst = false)
    }
}
