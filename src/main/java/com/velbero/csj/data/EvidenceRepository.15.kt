/*
 * Keeps evidence records in a DAO and stores their timestamp receipt (.tsa) files and PDF
 * certificates on local storage. writeReceipt writes a receipt token through the file store, then
 * saves the file's path and SHA-256 into the record. checkedFiles and verifyTimestampFile later
 * check the original and the .tsa against those saved values before handing both files back. Local
 * errors become LocalMaterialFailure with a user-facing message. update runs work on the IO
 * dispatcher under one mutex.
 */
package com.velbero.csj.data

import android.util.AtomicFile
import com.velbero.csj.data.files.EvidenceFileStore
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val files: EvidenceFileStore,
    private val certificates: File
) {
    /**
     * One lock for the whole repository instance, so only one update block runs at a time.
     */
    private val writes = Mutex()

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun writeReceipt(record: EvidenceRecord, original: File, receipt: TimestampReceipt): EvidenceRecord {
        // An empty token is rejected before any file is written, so no empty .tsa file or digest
        // is ever saved.
        if (receipt.token.isEmpty()) throw LocalMaterialFailure("时间戳凭证为空")
        val result = try {
            files.writeTimestamp(record.accountId, original, receipt.token, record.mediaType).absolutePath
        } catch (error: IOException) {
            throw LocalMaterialFailure("时间戳已取得，本机 .tsa 写入失败", error)
        } catch (error: SecurityException) {
            throw LocalMaterialFailure("时间戳已取得，请检查目录权限", error)
        }
        // The digest is taken from the token in memory, not from the written file;
        // verifyTimestampFile hashes the file later and compares it with this hex string.
        val tsaSha256 = MessageDigest.getInstance("SHA-256").digest(receipt.token).toHexString()
        val updated = record.copy(
            tsaPath = result,
            tsaSha256 = tsaSha256
        )
        // The record is saved only after the file write has succeeded, so a saved tsaPath points
        // to a file that was written.
        dao.put(updated)
        return updated
    }

    private suspend fun checkedFiles(record: EvidenceRecord): Pair<File, File> {
        val original = previewFile(record) ?: throw LocalMaterialFailure("原件丢失或无法读取")
        // Finding the file is not enough: the original must also pass a digest check and report
        // AVAILABLE.
        if (originalStatus(record, verifyDigest = true) != OriginalStatus.AVAILABLE) throw LocalMaterialFailure("原件已变化或无法验证")
        val tsa = try {
            files.validatedTimestamp(record.accountId, original, record.mediaType)
        } catch (error: Exception) {
            throw LocalMaterialFailure("时间戳文件丢失或无法读取", error)
        }
        verifyTimestampFile(record, tsa)
        return original to tsa
    }

    // The stored .tsa file must be the one linked to the record and still match its recorded digest.
    @OptIn(ExperimentalStdlibApi::class)
    private fun verifyTimestampFile(record: EvidenceRecord, tsa: File) {
        if (record.tsaPath != tsa.absolutePath) throw LocalMaterialFailure("时间戳文件关联不一致")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            tsa.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // The file is read in DEFAULT_BUFFER_SIZE chunks until read returns -1, so it is
                // never loaded whole.
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
        } catch (error: IOException) {
            throw LocalMaterialFailure("时间戳文件无法读取", error)
        }
        if (record.tsaSha256 != digest.digest().toHexString()) throw LocalMaterialFailure("时间戳文件已变化")
    }

    private suspend fun requireRecord(accountId: String, id: String): EvidenceRecord {
        val record = dao.find(accountId, id) ?: throw LocalMaterialFailure("找不到证据记录")
        // The error message calls timedCaptureName, which throws for PHOTO, so a photo record
        // flagged here fails with that error instead.
        if (record.videoAbandoning) throw LocalMaterialFailure("${record.mediaType.timedCaptureName()}正在删除")
        return record
    }

    private fun RemoteEvidence.asRecord(): EvidenceRecord {
        val request = request
        val point = request.location
        // tsaPath and tsaSha256 are not passed, so they keep the record's defaults until
        // writeReceipt fills them in.
        return EvidenceRecord(
            request.accountId,
            request.evidenceId,
            request.capturedAt,
            timestampAt,
            request.sha256,
            request.bytes,
            point?.latitude,
            point?.longitude,
            mediaType = request.mediaType,
            durationMillis = request.durationMillis,
            screenDisplayName = request.displayName
        )
    }

    private fun EvidenceRecord.timedCaptureRequest(): TimestampRequest {
        return TimestampRequest(
            accountId = accountId,
            evidenceId = id,
            capturedAt = capturedAt,
            sha256 = sha256,
            bytes = bytes,
            location = if (latitude != null && longitude != null) GeoPoint(latitude, longitude) else null,
            mediaType = mediaType,
            durationMillis = requireNotNull(durationMillis),
            displayName = screenDisplayName
        )
    }

    private fun EvidenceMediaType.timedCaptureName(): String = when (this) {
        EvidenceMediaType.VIDEO -> "录像"
        EvidenceMediaType.AUDIO -> "录音"
        EvidenceMediaType.SCREEN -> "录屏"
        EvidenceMediaType.PHOTO -> error("照片不属于录制证据")
    }

    private fun saveCertificate(accountId: String, id: String, bytes: ByteArray): String {
        // The round trip rejects ids that are not in canonical form, such as upper-case hex, which
        // toString would turn into lower case. Both values can then only be plain names with no
        // path separators.
        require(
            UUID.fromString(accountId).toString() == accountId &&
                UUID.fromString(id).toString() == id
        )
        val directory = File(certificates, accountId)
        check(directory.isDirectory || directory.mkdirs()) { "证书目录不可写" }
        val output = File(directory, "$id.pdf")
        // AtomicFile writes to a separate file and only replaces the target in finishWrite.
        // failWrite throws the partial output away, so an existing certificate stays intact when
        // writing fails.
        val atomic = AtomicFile(output)
        val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            atomic.failWrite(stream)
            throw error
        }
        return output.absolutePath
    }

    // Runs the block on the IO dispatcher while holding the write lock.
    private suspend fun <T> update(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { writes.withLock { block() } }
}
