/*
 * Wraps another EvidenceService so that each call is first written to MockRequestLog as a method,
 * a path and named parameters. The call is then forwarded unchanged to the delegate, and its
 * result or exception is passed straight back. Logging happens before delegation, so a call that
 * fails in the delegate still appears in the log. Files are logged only by name and byte length,
 * never by their content.
 */
package com.velbero.csj.mock

import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceService
import com.velbero.csj.data.PaymentOrder
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.RemoteEvidence
import com.velbero.csj.data.TimestampReceipt
import com.velbero.csj.data.TimestampRequest
import java.io.File

/**
 * Holds no state beyond the delegate and the log, so any EvidenceService, mock or not, can be
 * traced this way without changing it.
 */
class TracedEvidenceService(
    private val delegate: EvidenceService,
    private val requests: MockRequestLog,
) : EvidenceService {
    override suspend fun requestTimestamp(request: TimestampRequest): TimestampReceipt {
        // The location is flattened into a latitude/longitude map, or null when absent. The media
        // type is logged by enum name, such as VIDEO, so the entry holds only plain values.
        requests.record(
            "POST",
            "/timestamp/apply",
            "accountId" to request.accountId,
            "evidenceId" to request.evidenceId,
            "capturedAt" to request.capturedAt,
            "sha256" to request.sha256,
            "bytes" to request.bytes,
            "location" to request.location?.let { mapOf("latitude" to it.latitude, "longitude" to it.longitude) },
            "mediaType" to request.mediaType.name,
            "durationMillis" to request.durationMillis,
            "displayName" to request.displayName,
            "screenRequestQuantity" to request.screenRequestQuantity,
        )
        // The receipt comes only from the delegate; the log entry has no effect on it.
        return delegate.requestTimestamp(request)
    }

    override suspend fun findTimestamp(accountId: String, evidenceId: String): TimestampReceipt? {
        // Each lookup records its own GET, so polling for a receipt shows up as one entry per
        // attempt.
        requests.record("GET", "/timestamp/result", "accountId" to accountId, "evidenceId" to evidenceId)
        return delegate.findTimestamp(accountId, evidenceId)
    }

    override suspend fun list(accountId: String): List<RemoteEvidence> {
        requests.record("GET", "/evidence/list", "accountId" to accountId)
        return delegate.list(accountId)
    }

    override suspend fun listCloud(accountId: String): List<RemoteEvidence> {
        // Cloud listing uses its own path, so it can be told apart from the local list in the log.
        requests.record("GET", "/cloud/evidence/list", "accountId" to accountId)
        return delegate.listCloud(accountId)
    }

    override suspend fun abandonVideo(accountId: String, evidenceId: String) {
        // All three abandon calls share PUT /timestamp/abandon and differ only in the mediaType
        // parameter, which is VIDEO here.
        requests.record(
            "PUT",
            "/timestamp/abandon",
            "accountId" to accountId,
            "evidenceId" to evidenceId,
            "mediaType" to EvidenceMediaType.VIDEO.name,
        )
        delegate.abandonVideo(accountId, evidenceId)
    }

    override suspend fun abandonAudio(accountId: String, evidenceId: String) {
        // Same path as abandonVideo, tagged AUDIO.
        requests.record(
            "PUT",
            "/timestamp/abandon",
            "accountId" to accountId,
            "evidenceId" to evidenceId,
            "mediaType" to EvidenceMediaType.AUDIO.name,
        )
        delegate.abandonAudio(accountId, evidenceId)
    }

    override suspend fun abandonScreen(accountId: String, evidenceId: String) {
        // Same path again, tagged SCREEN.
        requests.record(
            "PUT",
            "/timestamp/abandon",
            "accountId" to accountId,
            "evidenceId" to evidenceId,
            "mediaType" to EvidenceMediaType.SCREEN.name,
        )
        delegate.abandonScreen(accountId, evidenceId)
    }

    override suspend fun confirmScreen(accountId: String, evidenceId: String, businessId: String) {
        // Confirmation applies only to screen evidence and carries the businessId given by the
        // caller.
        requests.record(
            "PUT",
            "/timestamp/confirm",
            "accountId" to accountId,
            "evidenceId" to evidenceId,
            "businessId" to businessId,
        )
        delegate.confirmScreen(accountId, evidenceId, businessId)
    }

    override suspend fun issueScreenCertificate(accountId: String, evidenceId: String): ByteArray {
        // Screen certificates are issued without an orderId, unlike issueCertificate, which is
        // tied to a payment order.
        requests.record("POST", "/certificate/screen/issue", "accountId" to accountId, "evidenceId" to evidenceId)
        return delegate.issueScreenCertificate(accountId, evidenceId)
    }

    override suspend fun fetchCloudScreenOriginal(accountId: String, evidenceId: String): File? {
        requests.record("GET", "/cloud/screen/original", "accountId" to accountId, "evidenceId" to evidenceId)
        return delegate.fetchCloudScreenOriginal(accountId, evidenceId)
    }

    /**
     * onProgress is not logged and goes to the delegate as it is, so progress reporting depends
     * entirely on the delegate.
     */
    override suspend fun upload(
        accountId: String,
        evidenceId: String,
        original: File,
        timestamp: File,
        onProgress: (Int) -> Unit,
    ) {
        // Both files are summarised by parameters(); for example, a 2048-byte clip.mp4 is logged
        // as name clip.mp4 and bytes 2048.
        requests.record(
            "POST",
            "/evidence/upload",
            "accountId" to accountId,
            "evidenceId" to evidenceId,
            "original" to original.parameters(),
            "timestamp" to timestamp.parameters(),
        )
        delegate.upload(accountId, evidenceId, original, timestamp, onProgress)
    }

    override suspend fun quote(accountId: String, evidenceId: String): PaymentOrder {
        requests.record("POST", "/payment/quote", "accountId" to accountId, "evidenceId" to evidenceId)
        return delegate.quote(accountId, evidenceId)
    }

    override suspend fun pay(accountId: String, evidenceId: String, orderId: String): PaymentStatus {
        // pay and paymentStatus log the same three ids, so a pay call and its later status polls
        // can be matched by orderId.
        requests.record("POST", "/payment/pay", "accountId" to accountId, "evidenceId" to evidenceId, "orderId" to orderId)
        return delegate.pay(accountId, evidenceId, orderId)
    }

    override suspend fun paymentStatus(accountId: String, evidenceId: String, orderId: String): PaymentStatus {
        requests.record("GET", "/payment/status", "accountId" to accountId, "evidenceId" to evidenceId, "orderId" to orderId)
        return delegate.paymentStatus(accountId, evidenceId, orderId)
    }

    override suspend fun issueCertificate(accountId: String, evidenceId: String, orderId: String): ByteArray {
        requests.record("POST", "/certificate/issue", "accountId" to accountId, "evidenceId" to evidenceId, "orderId" to orderId)
        return delegate.issueCertificate(accountId, evidenceId, orderId)
    }

    override suspend fun saveToCloud(accountId: String, evidenceId: String, orderId: String) {
        // Saving to the cloud is a PUT keyed by orderId, while fetchCloudCertificate later needs
        // only the account and evidence ids.
        requests.record("PUT", "/cloud/certificate", "accountId" to accountId, "evidenceId" to evidenceId, "orderId" to orderId)
        delegate.saveToCloud(accountId, evidenceId, orderId)
    }

    override suspend fun fetchCloudCertificate(accountId: String, evidenceId: String): ByteArray? {
        requests.record("GET", "/cloud/certificate", "accountId" to accountId, "evidenceId" to evidenceId)
        return delegate.fetchCloudCertificate(accountId, evidenceId)
    }
}

/**
 * length() reads the size at the moment of logging and returns 0 for a file that does not exist,
 * so such a file is logged with bytes 0.
 */
private fun File.parameters(): Map<String, Any> = mapOf("name" to name, "bytes" to length())
