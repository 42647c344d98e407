/*
 * Declares the suspending remote calls for an evidence lifecycle. These cover listing, uploading
 * an original with its timestamp file, timestamping, quoting and paying, issuing certificates,
 * cloud saving and abandoning. Every call is keyed by account and evidence id. The order id from
 * quote is also passed to pay, payment status, certificate issuing and cloud saving.
 */
package com.velbero.csj.data

import java.io.File

interface EvidenceService {
    suspend fun list(accountId: String): List<RemoteEvidence>
    suspend fun listCloud(accountId: String): List<RemoteEvidence>

    suspend fun upload(
        accountId: String,
        evidenceId: String,
        original: File,
        timestamp: File,
        onProgress: (Int) -> Unit,
    )

    suspend fun requestTimestamp(request: TimestampRequest): TimestampReceipt
    /**
     * A nullable result, so an absent receipt comes back as null.
     */
    suspend fun findTimestamp(accountId: String, evidenceId: String): TimestampReceipt?
    suspend fun quote(accountId: String, evidenceId: String): PaymentOrder
    suspend fun pay(accountId: String, evidenceId: String, orderId: String): PaymentStatus
    suspend fun paymentStatus(accountId: String, evidenceId: String, orderId: String): PaymentStatus
    suspend fun issueCertificate(accountId: String, evidenceId: String, orderId: String): ByteArray
    /**
     * Unlike issueCertificate, this needs no order id.
     */
    suspend fun issueScreenCertificate(accountId: String, evidenceId: String): ByteArray
    suspend fun confirmScreen(accountId: String, evidenceId: String, businessId: String)
    suspend fun fetchCloudCertificate(accountId: String, evidenceId: String): ByteArray?
    suspend fun fetchCloudScreenOriginal(accountId: String, evidenceId: String): File?
    suspend fun saveToCloud(accountId: String, evidenceId: String, orderId: String)
    suspend fun abandonAudio(accountId: String, evidenceId: String)
    suspend fun abandonVideo(accountId: String, evidenceId: String)
    suspend fun abandonScreen(accountId: String, evidenceId: String)
}
