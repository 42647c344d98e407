/*
 * Holds one evidence item's simulated server state and derives a receipt, screen application data
 * and a certificate ID from it. The screen application ID, file name and certificate ID all reuse
 * the first 32 characters of sha256(token), so they share one suffix. equals, hashCode and
 * toString are overridden because token is a ByteArray.
 */
package com.velbero.csj.mock

import com.velbero.csj.data.PaymentOrder
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.RemoteEvidence
import com.velbero.csj.data.ScreenApplication
import com.velbero.csj.data.TimestampReceipt

/** The mock server state for one evidence item, including the opaque token returned locally. */
data class MockEvidenceEntry(
    val record: RemoteEvidence,
    val token: ByteArray,
    val uploaded: Boolean = false,
    val order: PaymentOrder? = null,
    val payment: PaymentStatus = PaymentStatus.NOT_STARTED,
    val issued: Boolean = false,
    val cloudSaved: Boolean = false,
    val screenConfirmed: Boolean = false,
) {
    fun receipt(): TimestampReceipt = TimestampReceipt(record, token, screenApplication())

    fun screenApplication(): ScreenApplication? {
        // With no screenRequestQuantity there is no screen application, so receipt() carries null
        // and the mock certificate omits its file line.
        val quantity = record.request.screenRequestQuantity ?: return null
        val suffix = sha256(token).take(32)
        return ScreenApplication(
            "MOCK-SCREEN-APPLY-$suffix",
            quantity.toInt(),
            "CSJ_SCREEN_$suffix.mp4",
            screenConfirmed,
        )
    }

    fun screenCertificateId(): String = "MOCK-SCREEN-CERT-${sha256(token).take(32)}"

    /**
     * The token is compared by content, as hashCode hashes it, so an entry read back from disk
     * equals the one that was written.
     */
    override fun equals(other: Any?): Boolean = other is MockEvidenceEntry &&
        record == other.record &&
        token.contentEquals(other.token) &&
        uploaded == other.uploaded &&
        order == other.order &&
        payment == other.payment &&
        issued == other.issued &&
        cloudSaved == other.cloudSaved &&
        screenConfirmed == other.screenConfirmed

    override fun hashCode(): Int {
        var result = record.hashCode()
        result = 31 * result + token.contentHashCode()
        result = 31 * result + uploaded.hashCode()
        result = 31 * result + (order?.hashCode() ?: 0)
        result = 31 * result + payment.hashCode()
        result = 31 * result + issued.hashCode()
        result = 31 * result + cloudSaved.hashCode()
        result = 31 * result + screenConfirmed.hashCode()
        return result
    }

    /**
     * contentToString prints the token's bytes rather than the array's identity string.
     */
    override fun toString(): String = "MockEvidenceEntry(record=$record, token=${token.contentToString()}, " +
        "uploaded=$uploaded, order=$order, payment=$payment, issued=$issued, cloudSaved=$cloudSaved, " +
        "screenConfirmed=$screenConfirmed)"
}
