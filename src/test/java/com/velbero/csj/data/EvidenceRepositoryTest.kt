/*
 * Drives EvidenceRepository, wired by MockBindings, through the whole lifecycle of each capture
 * kind: photo drafts that are timestamped, saved, ordered, paid and issued; audio and screen
 * recordings that are registered or abandoned; and cloud evidence that another install created.
 * Each test checks the repository's Room rows and local files against what the mock service holds.
 * It reads the mock through the same service object that the repository calls. setUp must grant
 * storage access before it builds the repository, and each test instance uses a fresh account.
 */
package com.velbero.csj.data

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.MockBindings
import com.velbero.csj.capture.device.StandInVideoCameraController
import com.velbero.csj.data.files.WavPcm
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.sha256
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/**
 * The repository as MockBindings builds it, over a real Room database, the shared Documents
 * storage and the traced mock evidence service with its file ledger.
 */
@RunWith(RobolectricTestRunner::class)
class EvidenceRepositoryTest {
    /**
     * A fresh random account for each test instance, so no row or mock entry from another test can
     * match this one's queries.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val account = UUID.randomUUID().toString()
    /**
     * The repository is built over this same service object, so the tests can read the mock's
     * ledger straight from it to cross-check the repository's results.
     */
    private val service = MockBindings.evidenceService(MockBindings.service(context), MockRequestLog(false))
    private lateinit var database: EvidenceDatabase
    private lateinit var repository: EvidenceRepository

    @Before
    fun setUp() {
        // All-files access, as the settings screen grants it on the device.
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // MockBindings.repository stores files in shared storage, so the permission and a mounted
        // external directory must be in place before it is built.
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The database and repository as the app's Dagger module builds them.
        database = MockBindings.database(context)
        repository = MockBindings.repository(context, database, service)
    }

    @After
    fun tearDown() = database.close()

    @Test
    fun photoDraftGetsItsTimestampReceiptAndIsSaved() = runBlocking<Unit> {
        // The draft is registered before any image bytes exist, which is why it is already listed
        // as pending.
        val capture = repository.preparePhotoDraft(account, 1_000L, GeoPoint(31.2, 121.5))
        assertEquals(listOf(capture.id), repository.observePendingPhotos(account).first().map { it.id })
        capture.jpeg.writeBytes(jpeg())
        repository.persistPhotoDraft(account, capture)
        // The draft only becomes a timestamped record after its JPEG has been written and
        // persisted. requireNotNull fails the test if the resume returns null.
        val stamped = requireNotNull(repository.resumePhoto(account, capture.id, false) { true })
        // The receipt is read straight from the mock, so the comparisons below check what the
        // repository stored against what the service issued.
        val receipt = requireNotNull(service.findTimestamp(account, capture.id))
        assertEquals(receipt.record.timestampAt, stamped.timestampAt)
        assertEquals(GeoPoint(31.2, 121.5), receipt.record.request.location)
        // The token file at tsaPath must hold exactly the token bytes that the service issued.
        assertArrayEquals(receipt.token, File(requireNotNull(stamped.tsaPath)).readBytes())

        val saved = repository.save(account, capture.id)
        assertTrue(saved.saved)
        assertFalse(saved.pendingReview)
        assertEquals(OriginalStatus.AVAILABLE, repository.originalStatus(saved, verifyDigest = true))
        // Appending a single byte changes the file's SHA-256, and a digest check then reports the
        // original as CHANGED.
        capture.jpeg.appendBytes(byteArrayOf(0))
        assertEquals(OriginalStatus.CHANGED, repository.originalStatus(saved, verifyDigest = true))
    }

    @Test
    fun paidEvidenceGetsItsCertificateAndCloudCopy() = runBlocking<Unit> {
        val id = savedPhoto()
        // Preparing the order takes the material all the way through upload to VERIFIED. The empty
        // lambda ignores progress.
        val ordered = repository.prepareOrder(account, id) {}
        assertEquals(UploadStatus.VERIFIED, ordered.upload)
        // The mock quotes only uploaded material, and hands back the same order while it is valid.
        val order = service.quote(account, id)
        assertEquals(order.id to order.amountCents, ordered.orderId to ordered.amountCents)
        assertEquals(PaymentStatus.PAID, repository.submitPayment(account, id).payment)
        val issued = repository.finishIssuance(account, id)
        assertEquals(CertificateStatus.ISSUED, issued.certificate)
        val certificate = File(requireNotNull(issued.certificatePath)).readBytes()
        // The issued certificate must be a real PDF file on disk, and the cloud copy must be the
        // same bytes.
        assertTrue(certificate.decodeToString().startsWith("%PDF-"))
        assertArrayEquals(service.fetchCloudCertificate(account, id), certificate)
        assertEquals(listOf(id), service.listCloud(account).map { it.request.evidenceId })
        assertEquals(listOf(id), repository.observeCloud(account).first().map { it.id })
    }

    @Test
    fun timedCaptureIsRegisteredThenAbandoned() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        // A WAV header followed by 32,000 zero PCM bytes.
        capture.file.writeBytes(wav(32_000))
        val record = repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0))
        assertEquals(1_000L, record.durationMillis)
        assertArrayEquals(service.findTimestamp(account, record.id)?.token, File(requireNotNull(record.tsaPath)).readBytes())
        assertEquals(record.id, repository.observePendingAudio(account).first()?.id)
        // Only one pending recording is allowed, so a second prepare must throw a BusinessFailure.
        try {
            repository.prepareAudio(account, 2_000L)
            fail("a second recording started while one is pending")
        } catch (expected: BusinessFailure) {
        }

        // Abandoning removes the mock timestamp, the row and the capture's whole directory, after
        // which a new recording can be prepared again.
        repository.abandonAudio(account, record.id)
        assertNull(service.findTimestamp(account, record.id))
        assertNull(repository.observeOne(account, record.id).first())
        assertFalse(capture.file.parentFile!!.exists())
        repository.prepareAudio(account, 3_000L)
    }

    @Test
    fun interruptedAbandonIsFinishedByReconcile() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        capture.file.writeBytes(wav(3_200))
        val record = repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0))
        // A directory where AtomicFile puts the entry's new copy makes the ledger's next write fail
        // with an IOException, as a full or failing disk would.
        val blocker = File(
            context.filesDir,
            "mock-evidence/${sha256(account.encodeToByteArray())}/${sha256(record.id.encodeToByteArray())}.entry.new/held",
        )
        // mkdirs must create the blocker here, or the failure below would not be caused by it.
        assertTrue(blocker.mkdirs())
        try {
            repository.abandonAudio(account, record.id)
            fail("abandon went through while the ledger could not be written")
        } catch (expected: RetryableServiceFailure) {
        }
        // After the failed abandon, the row stays in place with videoAbandoning set and is no
        // longer listed as pending audio. Its file and its timestamp are both still there.
        assertTrue(requireNotNull(repository.observeOne(account, record.id).first()).videoAbandoning)
        assertNull(repository.observePendingAudio(account).first())
        assertTrue(capture.file.isFile)
        assertNotNull(service.findTimestamp(account, record.id))

        // Deleting the blocker's parent directory takes away the path AtomicFile wanted, so the
        // ledger can be written again.
        assertTrue(blocker.parentFile!!.deleteRecursively())
        // Reconciling finishes the abandon that stopped half-way, leaving no timestamp, no row and
        // no file.
        repository.reconcileVideoAbandons(account)
        assertNull(service.findTimestamp(account, record.id))
        assertNull(repository.observeOne(account, record.id).first())
        assertFalse(capture.file.exists())
    }

    @Test
    fun changedRecordingIsRefused() = runBlocking<Unit> {
        val capture = repository.prepareAudio(account, 1_000L)
        capture.file.writeBytes(wav(3_200))
        // The fingerprint is taken before the bytes change. The rewrite below keeps the same
        // length and only changes the content.
        val fingerprint = repository.audioFingerprint(account, capture.file)
        capture.file.writeBytes(wav(3_200, fill = 1))
        try {
            // Registration must refuse the changed recording and leave nothing behind, either in
            // the database or at the mock.
            repository.registerAudio(account, capture, 1_000L, GeoPoint(1.0, 2.0), fingerprint)
            fail("a changed recording was registered")
        } catch (expected: LocalMaterialFailure) {
        }
        assertNull(repository.observeOne(account, capture.id).first())
        assertNull(service.findTimestamp(account, capture.id))
    }

    @Test
    fun screenRecordingIsRegisteredAndBlocksAnotherUntilAbandoned() = runBlocking<Unit> {
        val capture = repository.beginScreenCapture(account, 1_000L)
        StandInVideoCameraController.record(capture.file)
        val fingerprint = repository.screenFingerprint(account, capture.file)
        // The record keeps the 65,000 ms passed in as its elapsed time, while the receipt reports
        // a duration of 2,000 ms. So the duration sent to the service is not taken from that
        // argument.
        val record = repository.registerScreen(account, capture, 1_000L, 65_000L, null, "聊天记录", fingerprint) { true }
        val receipt = requireNotNull(service.findTimestamp(account, record.id))
        // The service and the record both get the given name with ".mp4" added.
        assertEquals("聊天记录.mp4", receipt.record.request.displayName)
        assertEquals(2_000L, receipt.record.request.durationMillis)
        assertEquals("聊天记录.mp4", record.screenDisplayName)
        assertEquals(65_000L, record.screenElapsedMillis)
        // The recording takes the file name of the mock's screen application.
        assertEquals(File(capture.file.parentFile, receipt.screen!!.fileName!!).absolutePath, record.jpegPath)
        assertArrayEquals(receipt.token, File(requireNotNull(record.tsaPath)).readBytes())
        try {
            repository.prepareScreen(account, 2_000L)
            fail("a second screen recording started while one is pending")
        } catch (expected: BusinessFailure) {
        }

        // Abandoning frees the single screen-recording slot again, as the next prepareScreen
        // shows.
        repository.abandonScreen(account, record.id)
        assertNull(service.findTimestamp(account, record.id))
        assertFalse(capture.file.parentFile!!.exists())
        repository.prepareScreen(account, 3_000L)
    }

    @Test
    fun cloudRefreshListsRemoteEvidenceAsSaved() = runBlocking<Unit> {
        // Evidence issued and saved to the cloud from another install: this database never held it.
        val id = UUID.randomUUID().toString()
        val photo = File(context.cacheDir, "cloud.jpg").apply { writeBytes(jpeg()) }
        // The service is called directly, taking the photo from timestamp through upload, quote,
        // payment, issuance and cloud save, so that only the mock knows about this evidence.
        val receipt = service.requestTimestamp(TimestampRequest(account, id, 1_000L, sha256(photo.readBytes()), photo.length(), null))
        service.upload(account, id, photo, File(context.cacheDir, "cloud.jpg.tsa").apply { writeBytes(receipt.token) }) {}
        val order = service.quote(account, id)
        service.pay(account, id, order.id)
        service.issueCertificate(account, id, order.id)
        service.saveToCloud(account, id, order.id)

        // The refresh must create a local row from the cloud listing alone.
        repository.refreshCloud(account)
        val record = repository.observeCloud(account).first().single()
        assertEquals(id, record.id)
        assertEquals(receipt.record.timestampAt, record.timestampAt)
        assertTrue(record.saved)
        // A row brought in from the cloud has no local original, so its jpegPath stays null.
        assertNull(record.jpegPath)
        assertEquals(CloudStatus.SAVED, record.cloud)
    }

    /**
     * Location is null here, and the helper returns the id of a photo that has been timestamped
     * and saved.
     */
    private suspend fun savedPhoto(): String {
        val capture = repository.preparePhotoDraft(account, 1_000L, null)
        capture.jpeg.writeBytes(jpeg())
        repository.persistPhotoDraft(account, capture)
        assertNotNull(repository.resumePhoto(account, capture.id, false) { true })
        repository.save(account, capture.id)
        return capture.id
    }

    /**
     * A real JPEG, encoded from a 16 by 12 bitmap at quality 90, so its bytes can be digested and
     * decoded like a camera file.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * A WAV header for pcmBytes of data, followed by that many bytes, each set to fill. Changing
     * fill keeps the length but changes the content.
     */
    private fun wav(pcmBytes: Int, fill: Byte = 0) = WavPcm.header(pcmBytes.toLong()) + ByteArray(pcmBytes) { fill }
}
