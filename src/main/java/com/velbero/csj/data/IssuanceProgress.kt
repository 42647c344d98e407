/*
 * Issuance stages for one evidence, defaulting to nothing started.
 */
package com.velbero.csj.data

data class IssuanceProgress(
    val upload: UploadStatus = UploadStatus.NOT_STARTED,
    val order: PaymentOrder? = null,
    val payment: PaymentStatus = PaymentStatus.NOT_STARTED,
    val certificate: CertificateStatus = CertificateStatus.NOT_STARTED,
    val cloud: CloudStatus = CloudStatus.NOT_STARTED,
) {
    val canIssue get() = payment == PaymentStatus.PAID && certificate != CertificateStatus.ISSUED
    /**
     * Needs a verified upload, an order expiring strictly after now (a null order or expiry gives
     * false), and no or cancelled payment.
     */
    fun canPay(now: Long) = upload == UploadStatus.VERIFIED && order?.expiresAt?.let { it > now } == true &&
        payment in setOf(PaymentStatus.NOT_STARTED, PaymentStatus.CANCELLED)
}
