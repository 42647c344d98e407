/*
 * Finishes certificate issuance and cloud saving for paid evidence records, and fetches cloud
 * copies of certificates and screen recordings, using the DAO for local records and the service
 * for remote calls. Each public method runs its body inside update. Records are immutable, so each
 * status change is made with copy and stored with dao.put before returning or rethrowing.
 */
package com.velbero.csj.data

import com.velbero.csj.data.files.probeScreenRecording
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class EvidenceRepository(
    private val dao: EvidenceDao,
    private val service: EvidenceService
) {
    /**
     * Issuance runs first and the cloud save second, so a certificate failure stops before any
     * cloud call; an already SAVED record skips the cloud step.
     */
    suspend fun finishIssuance(
        accountId: String,
        evidenceId: String
    ): EvidenceRecord = update {
        var record = requireRecord(accountId, evidenceId)
        if (record.payment != PaymentStatus.PAID) throw IllegalStateException("支付未确认成功")
        // Both service calls need the order id, so a paid record without one fails here.
        val orderId = record.orderId ?: throw IllegalArgumentException("Required value was null.")
        // Issue when allowed, or when no certificate file is present locally.
        if (record.issuance.canIssue || record.certificatePath?.let(::File)?.isFile != true) {
            try {
                val certificate = service.issueCertificate(accountId, evidenceId, orderId)
                record = record.copy(
                    certificateStatus = CertificateStatus.ISSUED,
                    certificatePath = saveCertificate(accountId, evidenceId, certificate)
                )
                dao.put(record)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                dao.put(record.copy(certificateStatus = CertificateStatus.FAILED))
                throw error
            }
        }
        if (record.cloud == CloudStatus.SAVED) return@update record
        try {
            service.saveToCloud(accountId, evidenceId, orderId)
            record = record.copy(cloud = CloudStatus.SAVED)
            dao.put(record)
            record
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            dao.put(record.copy(cloud = CloudStatus.FAILED))
            throw error
        }
    }

    /**
     * Returns null when the service has no certificate; screen records are stored through
     * storeScreenCertificate, all others through saveCertificate.
     */
    suspend fun cloudCertificate(accountId: String, evidenceId: String): File? = update {
        service.fetchCloudCertificate(accountId, evidenceId)?.let { certificate ->
            val record = dao.find(accountId, evidenceId)
            val path = if (record?.mediaType == EvidenceMediaType.SCREEN) {
                requireNotNull(storeScreenCertificate(record, certificate).certificatePath)
            } else {
                saveCertificate(accountId, evidenceId, certificate)
            }
            File(path)
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend fun cloudScreenOriginal(
        accountId: String,
        evidenceId: String
    ): File? = update {
        val record = requireRecord(accountId, evidenceId)
        if (record.mediaType != EvidenceMediaType.SCREEN || record.cloud != CloudStatus.SAVED) {
            throw IllegalStateException("录屏尚未保存到云端")
        }
        val file = service.fetchCloudScreenOriginal(accountId, evidenceId) ?: return@update null
        // NOFOLLOW_LINKS rejects symbolic links, and the size check against record.bytes runs
        // before the cheaper-to-skip hashing.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() != record.bytes) {
            throw LocalMaterialFailure("云端录屏原件不完整")
        }
        // The file is hashed in 8192-byte chunks and the digest is turned into a hex string, which
        // is compared with the stored sha256.
        val sha256 = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().toHexString()
        }
        // Both the hash and the probed duration must match the record.
        val verified = sha256 == record.sha256 &&
            probeScreenRecording(file) == record.durationMillis
        if (!verified) throw LocalMaterialFailure("云端录屏原件校验失败")
        file
    }
}
