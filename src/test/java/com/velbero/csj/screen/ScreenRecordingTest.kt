/*
 * Drives ScreenRecordingService end to end under Robolectric, reading results from its shared
 * static state and verification flows. setUp mounts external storage, grants all-files access and
 * overlay drawing, marks the network online, and builds the database and repository through
 * MockBindings. tearDown closes the page, clears the service's result and closes the database, so
 * no test sees another's recording. The helpers work in order: record begins a capture and starts
 * the service, verify runs one check attempt, finish delivers the stop and waits for the end
 * state, and installWechat puts a signed, launchable package in place.
 */
package com.velbero.csj.screen

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioManager
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.MockBindings
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.close
import com.velbero.csj.capture.screen.CodecModePreferences
import com.velbero.csj.capture.screen.ScreenRecordingFailureKind
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingStage
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.capture.screen.ScreenVerificationStatus
import com.velbero.csj.capture.screen.StandInProjectionToken
import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.OriginalStatus
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.files.LocalScreenCapture
import com.velbero.csj.locateAt
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.mock.MockScreenAppVerifier
import com.velbero.csj.online
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSettings

/**
 * A screen recording as the route drives it: the capture begun in the repository, the recording
 * service started with it, the WeChat check while it records, the stop, the preview and the
 * registration. The screen's frames, the projection and the encoder are the device's stand-ins in
 * stubs/; the recording itself runs as the app has it, on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenRecordingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val log = MockRequestLog()
    private lateinit var database: EvidenceDatabase
    /**
     * This is nullable so tearDown can close it even in tests that open no page.
     */
    private var screen: ActivityController<ComponentActivity>? = null
    private lateinit var repository: EvidenceRepository

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowSettings.setCanDrawOverlays(true)
        online(context)
        // The database and repository as the app's Dagger module builds them.
        database = MockBindings.database(context)
        // The evidence service is built with its own MockRequestLog, so its requests never reach
        // the log field that the route and the verifier are given.
        repository = MockBindings.repository(context, database, MockBindings.evidenceService(MockBindings.service(context), MockRequestLog(false)))
    }

    @After
    fun tearDown() {
        close(screen)
        // The service keeps its state in static flows, which outlive each test unless cleared.
        ScreenRecordingService.clearResult()
        database.close()
    }

    @Test
    fun verifiedRecordingIsPreviewedAndRegistered() = runBlocking<Unit> {
        installWechat(WECHAT_CERTIFICATE)
        // Sets the device position so the registered record carries a latitude.
        locateAt(context, 31.2304, 121.4737)
        var reviewed: String? = null
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { screen = it }.get()
        // The first callback receives the id of the registered record; the other two are not used
        // here.
        page.setContent { ScreenCaptureRoute(ACCOUNT, repository, log, { reviewed = it }, {}, {}) }
        shadowOf(Looper.getMainLooper()).idle()
        // The screen is recorded with the microphone's sound.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.click("麦克风：关")
        page.click("开始录屏")
        // Starting asks for projection consent through an activity for result, and the test
        // answers it with RESULT_OK and the consent data from StandInProjectionToken.
        val consent = awaitOnMainLooper { shadowOf(page).nextStartedActivityForResult }
        shadowOf(page).receiveResult(consent.intent, Activity.RESULT_OK, StandInProjectionToken.consent())
        val launch = awaitOnMainLooper { shadowOf(context).nextStartedService }
        // Robolectric records the started service without running it, so the service is built from
        // the launch intent and given start id 1.
        val service = Robolectric.buildService(ScreenRecordingService::class.java, launch).create().startCommand(0, 1)
        awaitOnMainLooper(CLOCK_STEP) { ScreenRecordingService.state.value as? ScreenRecordingState.Recording }
        val id = requireNotNull(ScreenRecordingService.verification.value.captureId)
        // Before any check has passed, the recording refuses to open the app.
        assertFalse(ScreenRecordingService.canOpenWechat(id))

        page.click("微信验真")
        awaitOnMainLooper { ScreenRecordingService.verification.value.status.takeIf { it == ScreenVerificationStatus.PASSED } }
        assertTrue(ScreenRecordingService.canOpenWechat(id))
        // Exactly one request is pending in the log, the verification call.
        assertEquals("mock://csj/apps/verify", log.pending.value.single().url)
        page.click("开始取证")
        // Drains every activity started from the page and looks for one in the WECHAT package.
        assertTrue(generateSequence { shadowOf(page).nextStartedActivity }.any { it.component?.packageName == WECHAT })

        // Moves the main looper's clock on two seconds while the recording runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        page.click("结束录制")
        // finish delivers the stop that the button sent, then waits for the end state.
        val finished = finish(service) as ScreenRecordingState.Finished
        // The file holds at least the two seconds the screen was shown for, from its first frame.
        assertTrue(finished.elapsedMillis >= 2_000L)
        // The verified, finished recording is open to preview.
        assertTrue(ScreenRecordingService.canPreview(id))

        // Registration calls back with the same capture id.
        assertEquals(id, awaitOnMainLooper { reviewed })
        val record = requireNotNull(repository.observeOne(ACCOUNT, id).first())
        assertEquals(EvidenceMediaType.SCREEN, record.mediaType)
        assertTrue(record.timestampAt > 0L)
        // The record keeps exactly the elapsed time that the service reported.
        assertEquals(finished.elapsedMillis, record.screenElapsedMillis)
        assertEquals(31.2304, requireNotNull(record.latitude), 1e-9)
        // Opening the record leaves the recording service ready for the next one.
        assertEquals(ScreenRecordingState.Idle, ScreenRecordingService.state.value)
        // No screen session is left owned after the record opens.
        assertNull(ScreenSessionOwner.current)
        // Saved, the recording is ordered, paid and issued its certificate.
        repository.save(ACCOUNT, id)
        repository.prepareOrder(ACCOUNT, id) {}
        assertEquals(PaymentStatus.PAID, repository.submitPayment(ACCOUNT, id).payment)
        // Each step reads back its status: PAID from submitPayment and ISSUED from finishIssuance.
        assertEquals(CertificateStatus.ISSUED, repository.finishIssuance(ACCOUNT, id).certificate)
        // With the local original gone, the cloud original is fetched and is the registered one.
        val issued = requireNotNull(repository.observeOne(ACCOUNT, id).first())
        // The screen original lives at jpegPath, and deleting it makes the local copy missing.
        assertTrue(File(requireNotNull(issued.jpegPath)).delete())
        assertEquals(OriginalStatus.MISSING, repository.originalStatus(issued, true))
        val original = requireNotNull(repository.cloudScreenOriginal(ACCOUNT, id))
        // The hex-encoded SHA-256 of the cloud copy equals the hash stored on the record.
        assertEquals(issued.sha256, MessageDigest.getInstance("SHA-256").digest(original.readBytes()).joinToString("") { "%02x".format(it) })
    }

    /**
     * Idles first so composition and pending effects settle, then walks the view tree depth-first
     * to the first RootForTest, flattens its semantics tree, and presses the first node whose Text
     * holds exactly the label. No match throws NoSuchElementException, and a node without an
     * OnClick action fails requireNotNull. It idles again afterwards so that whatever the click
     * started runs before the test goes on.
     */
    private fun ComponentActivity.click(label: String) {
        shadowOf(Looper.getMainLooper()).idle()
        fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
        val node = nodes(requireNotNull(root(window.decorView)).semanticsOwner.rootSemanticsNode).first { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
        }
        requireNotNull(node.config[SemanticsActions.OnClick].action).invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wechatOpensOnlyAfterAPassedCheckAndAForeignSignatureEndsTheRecording() = runBlocking<Unit> {
        // Without a check the recording is kept on the device but never previewed.
        val unchecked = record()
        ScreenRecordingService.stop(context, unchecked.capture.id)
        // Stopped without a check, the recording ends Failed with REQUIRED, yet the file stays on
        // disk.
        val kept = finish(unchecked.service) as ScreenRecordingState.Failed
        assertEquals(ScreenVerificationStatus.REQUIRED, kept.verificationFailure)
        assertTrue(kept.originalRetained && unchecked.capture.file.isFile)
        assertFalse(ScreenRecordingService.canPreview(unchecked.capture.id))
        // Clears the failed result so the next record starts from a blank service state.
        ScreenRecordingService.clearResult()

        val recording = record()
        val id = recording.capture.id
        // A missing app leaves the check open for another try, and WeChat closed.
        verify(id)
        assertEquals(ScreenVerificationStatus.NOT_INSTALLED, ScreenRecordingService.verification.value.status)
        assertFalse(ScreenRecordingService.canOpenWechat(id))
        // With no app context to check through, the signature counts as unreadable.
        verify(id, app = null)
        assertEquals(ScreenVerificationStatus.SIGNATURE_UNAVAILABLE, ScreenRecordingService.verification.value.status)

        installWechat(FOREIGN_CERTIFICATE)
        verify(id)
        assertEquals(ScreenVerificationStatus.SIGNATURE_MISMATCH, ScreenRecordingService.verification.value.status)
        assertFalse(ScreenRecordingService.canOpenWechat(id))
        // After a mismatch, no further attempt is handed out.
        assertNull(ScreenRecordingService.beginWechatVerification(id))
        // The mismatch itself stopped the recording.
        val refused = finish(recording.service) as ScreenRecordingState.Failed
        assertEquals(ScreenVerificationStatus.SIGNATURE_MISMATCH, refused.verificationFailure)
        assertTrue(refused.message.startsWith("微信签名不匹配"))
        assertFalse(ScreenRecordingService.canPreview(id))
    }

    @Test
    fun tooShortRecordingIsRefusedAndTurnsTheEncoderToItsCompatibleMode() = runBlocking<Unit> {
        installWechat(WECHAT_CERTIFICATE)
        // Records for 500 ms, a quarter of the default two seconds.
        val recording = record(Duration.ofMillis(500))
        verify(recording.capture.id)
        ScreenRecordingService.stop(context, recording.capture.id)

        val refused = finish(recording.service) as ScreenRecordingState.Failed
        assertEquals(ScreenRecordingFailureKind.INVALID_OUTPUT, refused.failure?.kind)
        assertEquals(ScreenRecordingStage.VALIDATE_OUTPUT, refused.failure?.stage)
        assertFalse(ScreenRecordingService.canPreview(recording.capture.id))
        // After the invalid output, the stored codec preferences choose the compatibility mode for
        // a 1080 x 2400 screen.
        assertTrue(CodecModePreferences(context).read().selectSize(1080, 2400).compatibilityMode)
    }

    /**
     * What record hands back: the session, the local capture, and the controller of the running
     * service for finish.
     */
    private class Recording(
        val session: ScreenSession,
        val capture: LocalScreenCapture,
        val service: ServiceController<ScreenRecordingService>,
    )

    @Test
    fun callGoingOnAtTheStartEndsTheRecordingWithTheBlockMessage() = runBlocking<Unit> {
        /**
         * The audio mode is put into a call before the service starts.
         */
        requireNotNull(context.getSystemService(AudioManager::class.java)).mode = AudioManager.MODE_IN_CALL
        val capture = repository.beginScreenCapture(ACCOUNT, System.currentTimeMillis())
        start(capture)
        val blocked = awaitOnMainLooper(CLOCK_STEP) { ScreenRecordingService.state.value as? ScreenRecordingState.Failed }
        assertEquals("通话中无法可靠录制，请结束通话后再取证。录屏尚未开始，未生成可播放的视频", blocked.message)
        /**
         * start still returns true; the service refuses on its own, before any file is written.
         */
        assertFalse(capture.file.exists())
    }

    /**
     * What startScreenRecording does with a granted consent, then the service started as Android
     * would; the screen is recorded for the given time.
     */
    private suspend fun record(time: Duration = Duration.ofSeconds(2)): Recording {
        // One start time serves both the capture and the session.
        val startedAt = System.currentTimeMillis()
        val capture = repository.beginScreenCapture(ACCOUNT, startedAt)
        val session = ScreenSession(ACCOUNT, capture.id, startedAt, false, "聊天记录")
        val service = start(capture)
        awaitOnMainLooper(CLOCK_STEP) { ScreenRecordingService.state.value as? ScreenRecordingState.Recording }
        // Runs the main looper's clock on for the given time while recording.
        shadowOf(Looper.getMainLooper()).idleFor(time)
        return Recording(session, capture, service)
    }

    private fun start(capture: LocalScreenCapture): ServiceController<ScreenRecordingService> {
        // start must return true, and the intent it sends is then read back from the shadow
        // context.
        assertTrue(ScreenRecordingService.start(context, Intent(), StandInProjectionToken.consent(), capture, false, true))
        val launch = requireNotNull(shadowOf(context).nextStartedService)
        // Android would create and start the service; here the controller does it with start id 1.
        return Robolectric.buildService(ScreenRecordingService::class.java, launch).create().startCommand(0, 1)
    }

    private suspend fun verify(captureId: String, app: Context? = context) {
        // Fails the test when no attempt is handed out, as happens after a mismatch.
        val attempt = requireNotNull(ScreenRecordingService.beginWechatVerification(captureId))
        val busy = mutableStateOf(true)
        // coroutineScope waits for any coroutine the task launches in it, so busy is read only
        // after the check is done.
        coroutineScope { WechatVerificationTask(app, attempt, MockScreenAppVerifier(context, log), busy)(this) }
        // The task clears the busy flag it was given once its check ends.
        assertFalse(busy.value)
    }

    /**
     * Delivers the stop the service was sent and waits for the recording's end; the clock moves on
     * only once the stop has reached the recording, so no frame comes after it.
     */
    private fun finish(service: ServiceController<ScreenRecordingService>): ScreenRecordingState {
        // The stop intent goes to the same service instance with start id 2, following the start's
        // id 1.
        service.withIntent(requireNotNull(shadowOf(context).nextStartedService)).startCommand(0, 2)
        // First waits only for the state to leave Recording, then for a Finished or Failed result.
        awaitOnMainLooper { ScreenRecordingService.state.value.takeIf { it !is ScreenRecordingState.Recording } }
        return awaitOnMainLooper(CLOCK_STEP) {
            ScreenRecordingService.state.value.takeIf {
                it is ScreenRecordingState.Finished || it is ScreenRecordingState.Failed
            }
        }
    }

    private fun installWechat(certificate: ByteArray) {
        val packages = context.packageManager
        shadowOf(packages).installPackage(
            PackageInfo().apply {
                packageName = WECHAT
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
            },
        )
        // A launcher activity with a MAIN/LAUNCHER filter makes the package launchable, which
        // opening it from the route needs.
        val launcher = ComponentName(WECHAT, "$WECHAT.ui.LauncherUI")
        shadowOf(packages).addActivityIfNotPresent(launcher)
        shadowOf(packages).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private companion object {
        /**
         * A fixed account id; records are read back with it.
         */
        const val ACCOUNT = "6a1c3f0e-9d2b-4e57-8b14-5c7e2a9d0f63"
        const val WECHAT = "com.tencent.mm"
        /**
         * The 10 ms step handed to awaitOnMainLooper while a recording is starting or ending.
         */
        val CLOCK_STEP: Duration = Duration.ofMillis(10)

        /** WeChat's public signing certificate, as every copy of the app carries it. */
        val WECHAT_CERTIFICATE: ByteArray = Base64.decode(
            "MIIC6zCCAlSgAwIBAgIETTb3pDANBgkqhkiG9w0BAQUFADCBuTELMAkGA1UEBhMCODYxEjAQBgNVBAgTCUd1YW5nZG9uZzERMA8G" +
                "A1UEBxMIU2hlbnpoZW4xNTAzBgNVBAoTLFRlbmNlbnQgVGVjaG5vbG9neShTaGVuemhlbikgQ29tcGFueSBMaW1pdGVkMTowOAYD" +
                "VQQLEzFUZW5jZW50IEd1YW5nemhvdSBSZXNlYXJjaCBhbmQgRGV2ZWxvcG1lbnQgQ2VudGVyMRAwDgYDVQQDEwdUZW5jZW50MB4X" +
                "DTExMDExOTE0MzkzMloXDTQxMDExMTE0MzkzMlowgbkxCzAJBgNVBAYTAjg2MRIwEAYDVQQIEwlHdWFuZ2RvbmcxETAPBgNVBAcT" +
                "CFNoZW56aGVuMTUwMwYDVQQKEyxUZW5jZW50IFRlY2hub2xvZ3koU2hlbnpoZW4pIENvbXBhbnkgTGltaXRlZDE6MDgGA1UECxMx" +
                "VGVuY2VudCBHdWFuZ3pob3UgUmVzZWFyY2ggYW5kIERldmVsb3BtZW50IENlbnRlcjEQMA4GA1UEAxMHVGVuY2VudDCBnzANBgkq" +
                "hkiG9w0BAQEFAAOBjQAwgYkCgYEAwF80sjGwg/sTI2cL++e9q0DAwKbvyH7yByof8NYMxnyO2w0IR/IQvqbL+qJBvnDIba9Wvgi3" +
                "I8hZ5SQooGRVXYDbRIzcrMGuolAeugb4utEqT6SdhcrNer62iUWly14GFim1LjJUw3NVDuTkDLfIrm96gVHM2N9YLURvOa4MXpMC" +
                "AwEAATANBgkqhkiG9w0BAQUFAAOBgQCcjZ1/L5CMQggbTHZMN3EJqLLHBYJCISXOVFhC1fUgrqaVULa9i/2U6Ye3WjB36wStNB9I" +
                "GqwmbonThkRW5p+6E98Bis3BaLmhnf162dnMb2rOV8dGUV9xI03zoFPjO6k+zlzQ/BXz44mj82VYip/LQ54GnTYpzXcyoT//e4kU" +
                "mQ==",
            Base64.DEFAULT,
        )

        // A self-signed P-256 test certificate; its public key is not WeChat's.
        val FOREIGN_CERTIFICATE: ByteArray = Base64.decode(
            "MIIBijCCATGgAwIBAgIUP0UGGbjQnMNkdl0iUiOd5hLLjTQwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPY3NqIHRlc3Qgc2lnbmVy" +
                "MCAXDTI2MTIxODA0MTk0OVoYDzIxMjYxMTI0MDQxOTQ5WjAaMRgwFgYDVQQDDA9jc2ogdGVzdCBzaWduZXIwWTATBgcqhkjOPQIB" +
                "BggqhkjOPQMBBwNCAAQbJ70ZcF+SSgEPzmrav2iEpeLht5yzKPiNEb6YvgxL9RbiCZ+AgIB1awOW9L5Y+bVh5z4kcgIr+67C61XT" +
                "5dm1o1MwUTAdBgNVHQ4EFgQUrylK2pWQUkNTBycxGfBXLB/50IowHwYDVR0jBBgwFoAUrylK2pWQUkNTBycxGfBXLB/50IowDwYD" +
                "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiAPwYRazl0gmfZuRxtKMEOiME5Sa8b1mWNa1CWGEgBSKAIgEZJVe5cu8ZLT" +
                "S1/CbozZD/d4JBmRcMj3nWOKkaWRxWM=",
            Base64.DEFAULT,
        )
    }
}
