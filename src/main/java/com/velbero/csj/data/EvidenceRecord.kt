/*
 * Keeps one account's captured evidence item with its hash, size, location, file paths and the
 * status of each later stage (upload, order, payment, certificate, cloud), and derives from those
 * fields whether saved local media may be removed and an issuance progress snapshot.
 */
package com.velbero.csj.data

data class EvidenceRecord(
    val accountId: String,
    val id: String,
    val capturedAt: Long,
    val timestampAt: Long,
    val sha256: String,
    val bytes: Long,
    val latitude: Double?,
    val longitude: Double?,
    val jpegPath: String? = null,
    val tsaPath: String? = null,
    val tsaSha256: String? = null,
    val saved: Boolean = false,
    val pendingReview: Boolean = false,
    val upload: UploadStatus = UploadStatus.NOT_STARTED,
    val orderId: String? = null,
    val amountCents: Long? = null,
    val quoteExpiresAt: Long? = null,
    val payment: PaymentStatus = PaymentStatus.NOT_STARTED,
    val certificate: CertificateStatus = CertificateStatus.NOT_STARTED,
    val cloud: CloudStatus = CloudStatus.NOT_STARTED,
    val certificatePath: String? = null,
    val mediaType: EvidenceMediaType = EvidenceMediaType.PHOTO,
    val durationMillis: Long? = null,
    val videoAbandoning: Boolean = false,
    val screenBusinessId: String? = null,
    val screenConfirmQuantity: Int? = null,
    val screenElapsedMillis: Long? = null,
    val screenDisplayName: String? = null,
    val screenModifiedAt: Long? = null,
    val screenRenameTarget: String? = null,
) {
    /**
     * True only for saved screen records that carry a business id.
     */
    val legacyScreenConfirmed: Boolean
        get() = mediaType == EvidenceMediaType.SCREEN && saved && screenBusinessId != null
    /**
     * Video and audio share one removal rule, gated by media type so photos never qualify.
     */
    val canRemoveSavedLocalVideo: Boolean get() = mediaType == EvidenceMediaType.VIDEO && canRemoveSavedLocal
    val canRemoveSavedLocalAudio: Boolean get() = mediaType == EvidenceMediaType.AUDIO && canRemoveSavedLocal

    /**
     * Removal needs a saved path, videoAbandoning false, payment NOT_STARTED or CANCELLED, and
     * certificate and cloud NOT_STARTED; for example, a CANCELLED payment with no certificate
     * still allows removal.
     */
    private val canRemoveSavedLocal: Boolean
        get() = saved && jpegPath != null && !videoAbandoning &&
            (payment == PaymentStatus.NOT_STARTED || payment == PaymentStatus.CANCELLED) &&
            certificate == CertificateStatus.NOT_STARTED && cloud == CloudStatus.NOT_STARTED

    /**
     * Rebuilt on every read, so it reflects the current field values.
     */
    val issuance: IssuanceProgress
        get() = IssuanceProgress(
            upload = upload,
            order = if (orderId != null && amountCents != null && quoteExpiresAt != null) {
                // An order exists only when id, amount and quote expiry are all set; any one null
                // gives a null order.
                PaymentOrder(orderId, amountCents, quoteExpiresAt)
            } else null,
            payment = payment,
            certificate = certificate,
            cloud = cloud,
        )
}
