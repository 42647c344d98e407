package com.velbero.csj.data

import android.Manifest
import android.app.Application
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Environment
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.data.files.EvidenceFileStore
import com.velbero.csj.data.files.WavPcm
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The repository as MockBindings builds it, over a real Room database and the shared Documents
 * storage. MockEvidenceService is not in the build yet, so the service is the small fake below.
 */
@RunWith(RobolectricTestRunner::class)
class EvidenceRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val account = UUID.randomUUID().toString()
    private val service = FakeEvidenceService()
    private lateinit var database: EvidenceDatabase
    private lateinit var repository: EvidenceRepository

    @Before
    fun setUp() {
        // All-files access, as the settings screen grants it on the device.
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        database = Room.databaseBuilder(context, EvidenceDatabase::class.java, "csj-device.db")
            .addMigrations(EvidenceDatabase.MIGRATION_1_2, EvidenceDatabase.MIGRATION_2_3, EvidenceDatabase.MIGRATION_3_4)
            .build()
        repository = EvidenceRepository(
            database.evidenceDao(),
            EvidenceFileStore(context),
            service,
            File(context.filesDir, "certificates"),
        )
    }

    @After
    fun tearDown() = database.close()

    @Test
    fun photoDraftGetsItsTimestampReceiptAndIsSaved() = runBlocking<Unit> {
        val capture = repository.preparePhotoDraft(account, 1_000L, GeoPoint(31.2, 121.5))
        assertEquals(listOf(capture.id), repository.observePendingPhotos(account).first().map { it.id })
        capture.jpeg.writeBytes(JPEG)
        repository.persistPhotoDraft(account, capture)
        val stamped = requireNotNull(repository.resumePhoto(account, capture.id, false) { true })
        assertEquals(STAMPED_AT, stamped.timestampAt)
        assertTrue(File(requireNotNull(stamped.tsaPath)).readBytes().contentEquals(service.token(capture.id)))
        assertEquals(GeoPoint(31.2, 121.5), service.requests.single().location)

        val saved = repository.save(account, capture.id)
        assertTrue(saved.saved)
        assertFalse(saved.pendingReview)
        assertEquals(OriginalStatus.AVAILABLE, repository.originalStatus(saved, verifyDigest = true))
        capture.jpeg.appendBytes(byteArrayOf(0))
        assertEquals(OriginalStatus.CHANGED, repository.originalStatus(saved, verifyDigest = true))
    }

    @Test
    fun paidEvidenceGetsItsCertificateAndCloudCopy() = runBlocking<Unit> {
        val id = savedPhoto()
        val ordered = repository.prepareOrder(account, id) {}
        assertEquals(UploadStatus.VERIFIED, ordered.upload)
        assertEquals(listOf(id), service.uploaded)
        assertEquals(PaymentStatus.PAID, repository.submitPayment(account, id).payment)
        val issued = repository.finishIssuance(account, id)
        assertEquals(CertificateStatus.ISSUED, issued.certificate)
        assertTrue(File(requireNotNull(issued.certificatePath)).readBytes().contentEquals(CERTIFICATE))
        assertEquals(listOf(id), repository.observeCloud(account).first().map { it.id })
    }

    @Test
    fun timedCaptureIsRegisteredThenAbandoned() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        capture.file.writeBytes(wav(32_000))
        val record = repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0))
        assertEquals(1_000L, record.durationMillis)
        assertTrue(File(requireNotNull(record.tsaPath)).isFile)
        assertEquals(record.id, repository.observePendingAudio(account).first()?.id)
        try {
            repository.prepareAudio(account, 2_000L)
            fail("a second recording started while one is pending")
        } catch (expected: BusinessFailure) {
        }

        repository.abandonAudio(account, record.id)
        assertEquals(listOf(record.id), service.abandoned)
        assertNull(repository.observeOne(account, record.id).first())
        assertFalse(capture.file.parentFile!!.exists())
        repository.prepareAudio(account, 3_000L)
    }

    @Test
    fun interruptedAbandonIsFinishedByReconcile() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        capture.file.writeBytes(wav(3_200))
        val record = repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0))
        service.offline = true
        try {
            repository.abandonAudio(account, record.id)
            fail("abandon went through while offline")
        } catch (expected: RetryableServiceFailure) {
        }
        assertTrue(requireNotNull(repository.observeOne(account, record.id).first()).videoAbandoning)
        assertNull(repository.observePendingAudio(account).first())
        assertTrue(capture.file.isFile)

        service.offline = false
        repository.reconcileVideoAbandons(account)
        assertNull(repository.observeOne(account, record.id).first())
        assertFalse(capture.file.exists())
    }

    @Test
    fun changedRecordingIsRefused() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        capture.file.writeBytes(wav(3_200))
        val fingerprint = repository.audioFingerprint(account, capture.file)
        capture.file.writeBytes(wav(3_200, fill = 1))
        try {
            repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0), fingerprint)
            fail("a changed recording was registered")
        } catch (expected: LocalMaterialFailure) {
        }
        assertNull(repository.observeOne(account, capture.id).first())
        assertTrue(service.requests.isEmpty())
    }

    @Test
    fun screenRecordingIsRegisteredAndBlocksAnotherUntilAbandoned() = runBlocking<Unit> {
        val capture = repository.beginScreenCapture(account, 1_000L)
        capture.file.writeBytes(ByteArray(4_096) { it.toByte() })
        val path = capture.file.absolutePath
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1200")
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280),
            ByteArray(16),
        )
        val fingerprint = repository.screenFingerprint(account, capture.file)
        val record = repository.registerScreen(account, capture, 1_000L, 65_000L, null, "聊天记录", fingerprint) { true }
        assertEquals("聊天记录.mp4", record.screenDisplayName)
        assertEquals(1_200L, record.durationMillis)
        assertEquals(65_000L, record.screenElapsedMillis)
        assertEquals(File(capture.file.parentFile, "聊天记录.mp4").absolutePath, record.jpegPath)
        assertTrue(File(requireNotNull(record.tsaPath)).isFile)
        try {
            repository.prepareScreen(account, 2_000L)
            fail("a second screen recording started while one is pending")
        } catch (expected: BusinessFailure) {
        }

        repository.abandonScreen(account, record.id)
        assertEquals(listOf(record.id), service.abandoned)
        assertFalse(capture.file.parentFile!!.exists())
        repository.prepareScreen(account, 3_000L)
    }

    @Test
    fun cloudRefreshListsRemoteEvidenceAsSaved() = runBlocking<Unit> {
        val id = UUID.randomUUID().toString()
        val request = TimestampRequest(account, id, 1_000L, "ab".repeat(32), 10L, null)
        service.cloud += RemoteEvidence(request, STAMPED_AT)
        repository.refreshCloud(account)
        val record = repository.observeCloud(account).first().single()
        assertEquals(id, record.id)
        assertTrue(record.saved)
        assertNull(record.jpegPath)
        assertEquals(CloudStatus.SAVED, record.cloud)
    }

    private suspend fun savedPhoto(): String {
        val capture = repository.preparePhotoDraft(account, 1_000L, null)
        capture.jpeg.writeBytes(JPEG)
        repository.persistPhotoDraft(account, capture)
        assertNotNull(repository.resumePhoto(account, capture.id, false) { true })
        repository.save(account, capture.id)
        return capture.id
    }

    private fun wav(pcmBytes: Int, fill: Byte = 0) = WavPcm.header(pcmBytes.toLong()) + ByteArray(pcmBytes) { fill }

    /** Answers from what it was asked, keeping its receipts, uploads and abandons in memory. */
    private class FakeEvidenceService : EvidenceService {
        val requests = mutableListOf<TimestampRequest>()
        val uploaded = mutableListOf<String>()
        val abandoned = mutableListOf<String>()
        val cloud = mutableListOf<RemoteEvidence>()
        var offline = false
        private val receipts = mutableMapOf<String, TimestampReceipt>()

        fun token(evidenceId: String) = "token:$evidenceId".encodeToByteArray()

        override suspend fun list(accountId: String) = cloud.toList()
        override suspend fun listCloud(accountId: String) = cloud.toList()

        override suspend fun upload(accountId: String, evidenceId: String, original: File, timestamp: File, onProgress: (Int) -> Unit) {
            check(original.isFile && timestamp.isFile)
            uploaded += evidenceId
            onProgress(100)
        }

        override suspend fun requestTimestamp(request: TimestampRequest): TimestampReceipt {
            requests += request
            val screen = if (request.mediaType == EvidenceMediaType.SCREEN) {
                ScreenApplication("B-${request.evidenceId}", request.screenRequestQuantity!!.toInt(), request.displayName)
            } else null
            return TimestampReceipt(RemoteEvidence(request, STAMPED_AT), token(request.evidenceId), screen)
                .also { receipts[request.evidenceId] = it }
        }

        override suspend fun findTimestamp(accountId: String, evidenceId: String) = receipts[evidenceId]
        override suspend fun quote(accountId: String, evidenceId: String) =
            PaymentOrder("order-$evidenceId", 990L, System.currentTimeMillis() + 600_000L)
        override suspend fun pay(accountId: String, evidenceId: String, orderId: String) = PaymentStatus.PAID
        override suspend fun paymentStatus(accountId: String, evidenceId: String, orderId: String) = PaymentStatus.PAID
        override suspend fun issueCertificate(accountId: String, evidenceId: String, orderId: String) = CERTIFICATE
        override suspend fun issueScreenCertificate(accountId: String, evidenceId: String) = CERTIFICATE
        override suspend fun confirmScreen(accountId: String, evidenceId: String, businessId: String) = Unit
        override suspend fun fetchCloudCertificate(accountId: String, evidenceId: String) = CERTIFICATE
        override suspend fun fetchCloudScreenOriginal(accountId: String, evidenceId: String): File = throw UnsupportedOperationException()
        override suspend fun saveToCloud(accountId: String, evidenceId: String, orderId: String) = Unit
        override suspend fun abandonAudio(accountId: String, evidenceId: String) = abandon(evidenceId)
        override suspend fun abandonVideo(accountId: String, evidenceId: String) = abandon(evidenceId)
        override suspend fun abandonScreen(accountId: String, evidenceId: String) = abandon(evidenceId)

        private fun abandon(evidenceId: String) {
            if (offline) throw RetryableServiceFailure("offline")
            abandoned += evidenceId
        }
    }

    private companion object {
        const val STAMPED_AT = 1_700_000_000_000L
        val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val CERTIFICATE = "%PDF-1.4 certificate".encodeToByteArray()
    }
}
