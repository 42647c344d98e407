/*
 * Drives MockEvidenceService through TracedEvidenceService along the issuance path: timestamp
 * request, upload of the material with its token, quote, payment, certificate and cloud save. A
 * second MockEvidenceService built on the same context stands for a restart, and reading back
 * through it shows that receipts, orders and certificates outlive the first instance. Failure
 * scenarios are set on the mock field while calls go through the wrapper around that same
 * instance, and the expect helper asserts the thrown type.
 */
package com.velbero.csj.mock

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.data.BusinessFailure
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.GeoPoint
import com.velbero.csj.data.LocalMaterialFailure
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.RetryableServiceFailure
import com.velbero.csj.data.TimestampRequest
import com.velbero.csj.data.UnknownTimestampResult
import com.velbero.csj.data.files.WavPcm
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockEvidenceServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val mock = MockEvidenceService(context)
    /**
     * Wraps the very instance held in mock, so scenario changes on mock apply to calls made
     * through service.
     */
    private val service = TracedEvidenceService(mock, MockRequestLog(false))

    @Test
    fun photoGoesFromTimestampToCloudAndReadsBackAfterRestart() = runBlocking {
        val photo = material("photo.jpg", ByteArray(2048) { it.toByte() })
        val request = requestFor("photo-1", photo, EvidenceMediaType.PHOTO, location = GeoPoint(31.23, 121.47))
        val receipt = service.requestTimestamp(request)
        val progress = mutableListOf<Int>()
        // The receipt's token is written to its own file and uploaded beside the photo, and each
        // progress callback value is collected in call order.
        service.upload(ACCOUNT, "photo-1", photo, material("photo.tsr", receipt.token)) { progress += it }
        assertEquals(listOf(0, 40, 75, 100), progress)
        val order = service.quote(ACCOUNT, "photo-1")
        assertEquals(990L, order.amountCents)
        assertEquals(PaymentStatus.PAID, service.pay(ACCOUNT, "photo-1", order.id))
        val certificate = service.issueCertificate(ACCOUNT, "photo-1", order.id)
        assertTrue(String(certificate, Charsets.US_ASCII).contains("Order ID: ${order.id}"))
        // An issued certificate is not in the cloud until saveToCloud is called for its order.
        assertNull(service.fetchCloudCertificate(ACCOUNT, "photo-1"))
        service.saveToCloud(ACCOUNT, "photo-1", order.id)

        val restarted = TracedEvidenceService(MockEvidenceService(context), MockRequestLog(false))
        assertArrayEquals(certificate, restarted.fetchCloudCertificate(ACCOUNT, "photo-1"))
        assertEquals(listOf(receipt.record), restarted.listCloud(ACCOUNT))
        assertArrayEquals(receipt.token, restarted.findTimestamp(ACCOUNT, "photo-1")?.token)
        // The restarted service returns an equal order for the same evidence instead of a new one.
        assertEquals(order, restarted.quote(ACCOUNT, "photo-1"))
    }

    @Test
    fun confirmedScreenGetsItsCertificateWithoutAnOrder() = runBlocking {
        // The fields are positional: the hash is 64 hex characters, the length of a SHA-256 digest
        // in hex, and the SCREEN request also carries a 310-second duration and a display name.
        val request = TimestampRequest(
            ACCOUNT, "screen-1", 1_000L, "ab".repeat(32), 4096L, null,
            EvidenceMediaType.SCREEN, 310_000L, "聊天记录",
        )
        val application = requireNotNull(service.requestTimestamp(request).screen)
        assertEquals(2, application.confirmQuantity)
        // A business id other than the one returned for this evidence is refused.
        expect<BusinessFailure> { service.confirmScreen(ACCOUNT, "screen-1", "MOCK-SCREEN-APPLY-other") }
        service.confirmScreen(ACCOUNT, "screen-1", application.businessId)

        val restarted = TracedEvidenceService(MockEvidenceService(context), MockRequestLog(false))
        val receipt = requireNotNull(restarted.findTimestamp(ACCOUNT, "screen-1"))
        assertTrue(requireNotNull(receipt.screen).legacyConfirmed)
        assertEquals("聊天记录", receipt.record.request.displayName)
        // Screen evidence is issued without a quote or payment, and the issued bytes are the ones
        // the cloud then returns.
        val certificate = restarted.issueScreenCertificate(ACCOUNT, "screen-1")
        assertArrayEquals(certificate, restarted.fetchCloudCertificate(ACCOUNT, "screen-1"))
        // Quoting this confirmed screen evidence fails with BusinessFailure.
        expect<BusinessFailure> { restarted.quote(ACCOUNT, "screen-1") }
    }

    @Test
    fun timestampScenariosFailTheirRequestAndOnceScenariosClear() = runBlocking {
        val request = TimestampRequest(ACCOUNT, "photo-2", 1_000L, "cd".repeat(32), 100L, null)
        mock.timestampScenario = TimestampScenario.NETWORK_ONCE
        expect<RetryableServiceFailure> { service.requestTimestamp(request) }
        // A network failure on the request leaves no stored receipt for the evidence.
        assertNull(service.findTimestamp(ACCOUNT, "photo-2"))

        mock.timestampScenario = TimestampScenario.UNKNOWN_ONCE
        // An unknown result still throws, yet the receipt is kept and the once scenario falls back
        // to SUCCESS, so repeating the request returns the stored token.
        expect<UnknownTimestampResult> { service.requestTimestamp(request) }
        assertEquals(TimestampScenario.SUCCESS, mock.timestampScenario)
        val stored = requireNotNull(service.findTimestamp(ACCOUNT, "photo-2"))
        assertArrayEquals(stored.token, service.requestTimestamp(request).token)

        mock.timestampScenario = TimestampScenario.BUSINESS_FAILURE
        // BUSINESS_FAILURE is not cleared by a failure, so both attempts fail; the new evidence id
        // keeps the stored photo-2 receipt out of the way.
        repeat(2) { expect<BusinessFailure> { service.requestTimestamp(request.copy(evidenceId = "photo-3")) } }
    }

    @Test
    fun issuanceScenariosStopTheirStepAndAudioGoesOnAfterRetry() = runBlocking {
        val pcm = ByteArray(32_000) { (it % 7).toByte() }
        val wav = material("clip.wav", WavPcm.header(32_000L) + pcm)
        val receipt = service.requestTimestamp(requestFor("audio-1", wav, EvidenceMediaType.AUDIO, durationMillis = 1_000L))
        val token = material("clip.tsr", receipt.token)
        mock.issuanceScenario = IssuanceScenario.UPLOAD_ONCE
        // This file has the same header and length but reversed samples, so its hash no longer
        // matches the timestamped one. It is refused as LocalMaterialFailure before UPLOAD_ONCE is
        // used, since the next upload still gets the retryable failure.
        val altered = material("altered.wav", WavPcm.header(32_000L) + pcm.reversedArray())
        expect<LocalMaterialFailure> { service.upload(ACCOUNT, "audio-1", altered, token) {} }
        expect<RetryableServiceFailure> { service.upload(ACCOUNT, "audio-1", wav, token) {} }
        // No order can be quoted until an upload has gone through.
        expect<BusinessFailure> { service.quote(ACCOUNT, "audio-1") }
        service.upload(ACCOUNT, "audio-1", wav, token) {}
        val order = service.quote(ACCOUNT, "audio-1")
        assertEquals(2000L, order.amountCents)

        mock.issuanceScenario = IssuanceScenario.PAYMENT_CANCEL
        assertEquals(PaymentStatus.CANCELLED, service.pay(ACCOUNT, "audio-1", order.id))
        // A cancelled payment leaves the order unable to issue a certificate.
        expect<BusinessFailure> { service.issueCertificate(ACCOUNT, "audio-1", order.id) }
        mock.issuanceScenario = IssuanceScenario.PAYMENT_UNKNOWN
        assertEquals(PaymentStatus.PENDING, service.pay(ACCOUNT, "audio-1", order.id))
        // An unknown payment result reports PENDING from pay, and a later status query reports
        // PAID.
        assertEquals(PaymentStatus.PAID, service.paymentStatus(ACCOUNT, "audio-1", order.id))

        mock.issuanceScenario = IssuanceScenario.CERTIFICATE_ONCE
        expect<RetryableServiceFailure> { service.issueCertificate(ACCOUNT, "audio-1", order.id) }
        val certificate = service.issueCertificate(ACCOUNT, "audio-1", order.id)
        mock.issuanceScenario = IssuanceScenario.CLOUD_ONCE
        expect<RetryableServiceFailure> { service.saveToCloud(ACCOUNT, "audio-1", order.id) }
        assertNull(service.fetchCloudCertificate(ACCOUNT, "audio-1"))
        service.saveToCloud(ACCOUNT, "audio-1", order.id)
        assertArrayEquals(certificate, service.fetchCloudCertificate(ACCOUNT, "audio-1"))
    }

    private fun material(name: String, bytes: ByteArray): File =
        File(context.cacheDir, name).apply { writeBytes(bytes) }

    private fun requestFor(
        evidenceId: String,
        file: File,
        mediaType: EvidenceMediaType,
        location: GeoPoint? = null,
        durationMillis: Long? = null,
    ) = TimestampRequest(
        ACCOUNT, evidenceId, 1_000L,
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) },
        file.length(), location, mediaType, durationMillis,
    )

    /**
     * Being inline lets the block call the service's suspend functions inside runBlocking.
     * runCatching catches any Throwable, and a block that returns normally leaves failure null,
     * which fails the assertion with "got null".
     */
    private inline fun <reified T : Throwable> expect(block: () -> Unit) {
        val failure = runCatching(block).exceptionOrNull()
        assertTrue("expected ${T::class.java.simpleName}, got $failure", failure is T)
    }

    private companion object {
        const val ACCOUNT = "account-1"
    }
}
