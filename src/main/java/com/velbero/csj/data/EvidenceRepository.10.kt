/*
 * Keeps local evidence records, their original files on disk and the cloud evidence service
 * consistent. Removing a timed capture first abandons it on the service, then deletes the local
 * draft file, then drops the database row. A cloud refresh checks each cloud item against the
 * local record and marks it as submitted and saved. Reads of original files go through
 * validatedOriginal, which adds a directory check for non-photo media before the file store's own
 * validation.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.EvidenceFileStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
    private val service: EvidenceService,
) {

    /**
     * The service call comes before any file or row is deleted, so a rejected abandon leaves the
     * draft on disk. A missing path is allowed only for SCREEN; VIDEO and AUDIO need one, and
     * PHOTO always fails with an IllegalStateException.
     */
    private suspend fun finishTimedCaptureRemoval(record: EvidenceRecord) {
        val original = record.jpegPath?.let(::File)
        if (original == null && record.mediaType != EvidenceMediaType.SCREEN) {
            throw LocalMaterialFailure("找不到本机${record.mediaType.timedCaptureName()}路径")
        }
        try {
            when (record.mediaType) {
                EvidenceMediaType.VIDEO -> service.abandonVideo(record.accountId, record.id)
                EvidenceMediaType.AUDIO -> service.abandonAudio(record.accountId, record.id)
                EvidenceMediaType.SCREEN -> service.abandonScreen(record.accountId, record.id)
                EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
            }
        } catch (exc: BusinessFailure) {
            // Clear the abandoning flag before rethrowing.
            dao.put(record.copy(videoAbandoning = false))
            throw exc
        }
        when (record.mediaType) {
            EvidenceMediaType.VIDEO -> {
                files.deleteVideoDraft(record.accountId, record.id, requireNotNull(original))
            }
            EvidenceMediaType.AUDIO -> {
                files.deleteAudioDraft(record.accountId, record.id, requireNotNull(original))
            }
            EvidenceMediaType.SCREEN -> {
                // A screen draft is deleted only when both a path and a modification time are
                // recorded; otherwise only the database row is removed below.
                if (original != null && record.screenModifiedAt != null) {
                    files.deleteScreenDraft(
                        record.accountId,
                        record.id,
                        original,
                        record.screenRenameTarget?.let(::File),
                        CaptureFingerprint(
                            record.screenModifiedAt,
                            record.bytes,
                            record.sha256,
                        ),
                    )
                }
            }
            EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
        }
        dao.removeAbandonedTimedCapture(record.accountId, record.id, record.mediaType)
    }

    /**
     * A cloud item whose account, media type, digest or size differs from the local record throws
     * and stops the loop partway through the list.
     */
    suspend fun refreshCloud(accountId: String) = update {
        service.listCloud(accountId).forEach { evidence ->
            val request = evidence.request
            if (request.accountId != accountId) error("证据记录账号不匹配")
            val existing = dao.find(accountId, request.evidenceId)
            // Records already being abandoned are skipped, so a refresh cannot mark them as saved
            // again.
            if (existing?.videoAbandoning == true) return@forEach
            val local = existing ?: evidence.asRecord()
            if (local.mediaType != request.mediaType ||
                local.sha256 != request.sha256 ||
                local.bytes != request.bytes
            ) {
                error("云端证据与本机原件信息不一致")
            }
            val rehydrated = local.copy(
                submitted = true,
                uploading = false,
                uploadStatus = UploadStatus.VERIFIED,
                certificateStatus = CertificateStatus.ISSUED,
                cloudStatus = CloudStatus.SAVED,
            )
            // The comparison is structural, so an unchanged record is not rewritten. A record that
            // exists only in the cloud (existing is null) is always written.
            if (rehydrated != existing) dao.put(rehydrated)
        }
    }

    /**
     * With verifyDigest false, a file that passes validation is reported Intact without being
     * hashed. A LocalMaterialFailure from validation or hashing maps to Corrupted. An IOException
     * is not caught and reaches the caller.
     */
    suspend fun originalStatus(
        record: EvidenceRecord,
        verifyDigest: Boolean = false,
    ): OriginalStatus = withContext(Dispatchers.IO) {
        try {
            val candidate = files.existingOriginal(record.accountId, record)
                ?: return@withContext OriginalStatus.Missing
            val original = validatedOriginal(record, candidate)
            val digestIntact = !verifyDigest || files.digestIntact(original, record)
            if (digestIntact) OriginalStatus.Intact(original)
            else OriginalStatus.Corrupted
        } catch (_: LocalMaterialFailure) {
            OriginalStatus.Corrupted
        }
    }

    /**
     * Unlike originalStatus, the digest is always checked here, and failures are thrown instead of
     * being turned into a status.
     */
    suspend fun previewFile(record: EvidenceRecord): File = withContext(Dispatchers.IO) {
        val candidate = files.existingOriginal(record.accountId, record)
            ?: throw BusinessFailure("本机没有可预览的医院原件。配套扫描在局域网内可接收导入。")
        val original = validatedOriginal(record, candidate)
        if (!files.digestIntact(original, record)) {
            throw LocalMaterialFailure("本机原件与证据指纹不一致")
        }
        original
    }

    @Throws(LocalMaterialFailure::class, IOException::class)
    private fun validatedOriginal(record: EvidenceRecord, candidate: File): File {
        // Timed captures must sit in a directory named after the evidence id.
        if (record.mediaType != EvidenceMediaType.PHOTO &&
            candidate.parentFile?.name != record.id
        ) {
            throw LocalMaterialFailure("${record.mediaType.timedCaptureName()}目录与证据编号不匹配")
        }
        return files.validatedOriginal(record.accountId, candidate, record.mediaType)
    }

}
