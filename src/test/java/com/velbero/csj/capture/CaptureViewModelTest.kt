/*
 * Drives CaptureViewModel through its photo flow: permissions, device environment check, camera,
 * location, shot and timestamp. It then checks what the repository holds afterwards. Each session
 * comes from session(), whose lambdas re-read the shadowed permissions on every call, so granting
 * or denying a permission mid-test changes what the next step sees. State changes land on the main
 * looper, so every step that publishes later is followed by await, which idles that looper until
 * the expected CaptureState appears. Sessions are collected so tearDown can call leave on each
 * before the database closes.
 */
package com.velbero.csj.capture

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.MockBindings
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.capture.device.IntegrityStatus
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.StandInCameraController
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.EvidenceStorageAccess
import com.velbero.csj.locateAt
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.online
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * CaptureViewModel with the repository as MockBindings builds it (Room, the Documents file store,
 * the traced mock evidence service) and the device read through PlatformChecks from Robolectric's
 * shadows. The photo comes from the stand-in camera in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One camera controller serves every session in a test. takePhoto(camera) and the
     * resumed-draft test both write photo bytes through it.
     */
    private val camera = StandInCameraController()
    private lateinit var database: EvidenceDatabase
    private lateinit var repository: EvidenceRepository
    /**
     * Every session made by session() is added here, so a test that creates two sessions has both
     * left in tearDown.
     */
    private val sessions = mutableListOf<CaptureViewModel>()

    @Before
    fun setUp() {
        // Gives Robolectric a mounted external directory so the evidence files have shared storage
        // to go to.
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Camera and all-files storage are granted up front so the first permission refresh
        // passes. Location is not among them, and tests that need a permission missing deny it
        // later.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Starts online so the timestamp request reaches the mock service. The offline and resume
        // tests switch this off.
        online(context, true)
        // The database and repository as the app's Dagger module builds them.
        database = MockBindings.database(context)
        repository = MockBindings.repository(context, database, MockBindings.evidenceService(MockBindings.service(context), MockRequestLog(false)))
    }

    @After
    fun tearDown() {
        // Sessions are left first, while the database they read is still open.
        sessions.forEach(CaptureViewModel::leave)
        database.close()
    }

    @Test
    fun photoIsLocatedTimestampedAndOpensReview() = runBlocking<Unit> {
        // Sets a fixed position before the session exists. The latitude is checked on the saved
        // record below to show the fix reached the photo.
        locateAt(context, 31.2304, 121.4737)
        val session = session()

        // With camera and storage granted, the refresh moves on to the environment check, whose
        // result is published later on the main looper.
        session.refreshPermissions()
        val environment = await(session) { it is CaptureState.Environment } as CaptureState.Environment
        // With no debugging setting changed, the real (not simulated) check allows capture.
        assertTrue(environment.checked.canCapture)
        assertFalse(environment.checked.simulated)
        // startCamera takes effect at once, so Camera is asserted without waiting.
        session.startCamera()
        assertTrue(session.state.value is CaptureState.Camera)
        session.refreshLocation()
        // Waits on the location flow, not the capture state, so the shot below is taken with a fix
        // in hand.
        await(session) { session.location.value is PhotoLocationState.Located }
        session.takePhoto(camera)

        // Review carries the id of the saved evidence, which is the key for the repository lookup.
        val review = await(session) { it is CaptureState.Review } as CaptureState.Review
        val record = requireNotNull(repository.observeOne(ACCOUNT, review.evidenceId).first())
        assertTrue(record.timestampAt > 0L)
        // The tolerance of 1e-9 means the 31.2304 given to locateAt must come through unchanged.
        assertEquals(31.2304, record.latitude!!, 1e-9)
        // Both the JPEG and the file at tsaPath must exist with at least one byte.
        assertTrue(File(requireNotNull(record.jpegPath)).length() > 0L)
        assertTrue(File(requireNotNull(record.tsaPath)).length() > 0L)
    }

    @Test
    fun blockedCheckStopsCaptureAndOnlyAnAllowedSimulationPassesIt() = runBlocking<Unit> {
        val session = session()
        session.refreshPermissions()
        await(session) { it is CaptureState.Environment }
        session.startCamera()
        // USB debugging switched on after the user confirmed the check: the shot re-checks and
        // goes back to the environment view without keeping a draft.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // takePhoto re-runs the device check first. The ADB setting just written makes the
        // debugging entry BLOCKED, so the session returns to Environment with a message instead of
        // keeping the photo.
        session.takePhoto(camera)
        val changed = await(session) { it is CaptureState.Environment } as CaptureState.Environment
        assertEquals("设备环境发生变化，请重新确认。", changed.message)
        // single throws unless exactly one result has that name, so this also pins the debugging
        // entry to one occurrence.
        assertEquals(IntegrityStatus.BLOCKED, changed.checked.results.single { it.name == "调试状态" }.status)
        // No pending photo means the draft was dropped, not left for a retry.
        assertTrue(repository.observePendingPhotos(ACCOUNT).first().isEmpty())

        session.startCamera()
        session.checkEnvironment(simulated = true)
        // Without allowSimulatedEnvironment the simulated request is ignored: the state still
        // equals the blocked result.
        assertEquals(changed, session.state.value)

        // ADB stays on for this second session, so its real check would still block. Only the
        // allowed simulation lets it reach the camera.
        val allowed = session(allowSimulatedEnvironment = true)
        allowed.checkEnvironment(simulated = true)
        val simulated = await(allowed) { it is CaptureState.Environment } as CaptureState.Environment
        assertTrue(simulated.checked.simulated && simulated.checked.canCapture)
        allowed.startCamera()
        assertTrue(allowed.state.value is CaptureState.Camera)
    }

    @Test
    fun missingCameraPermissionStopsTheShotAndTheCheck() = runBlocking<Unit> {
        val session = session()
        session.refreshPermissions()
        await(session) { it is CaptureState.Environment }
        session.startCamera()
        // Camera is revoked after the camera opened. takePhoto reads the first lambda again and,
        // now false, drops to Permissions without saving.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        session.takePhoto(camera)
        await(session) { it == CaptureState.Permissions() }
        assertTrue(repository.observePendingPhotos(ACCOUNT).first().isEmpty())
        // The environment check does not run without permissions: the state stays Permissions().
        session.checkEnvironment(simulated = false)
        assertEquals(CaptureState.Permissions(), session.state.value)

        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        session.refreshPermissions()
        await(session) { it is CaptureState.Environment }
    }

    @Test
    fun offlineTimestampRetriesThreeRoundsThenReleasesTheDraft() = runBlocking<Unit> {
        // Offline before the session exists, so the first timestamp request fails.
        online(context, false)
        val session = session()
        session.refreshPermissions()
        await(session) { it is CaptureState.Environment }
        session.startCamera()
        session.takePhoto(camera)
        val first = (await(session) { it is CaptureState.Retry } as CaptureState.Retry).window
        // The first retry window is attempt 1 with a 60-second countdown. The photo waits
        // meanwhile as the one pending draft.
        assertEquals(1 to 60, first.attemptNumber to first.seconds)
        assertEquals(1, repository.observePendingPhotos(ACCOUNT).first().size)

        // Idling one second of the looper's clock takes the countdown from 60 to 59, so the
        // countdown runs on main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(59, (session.state.value as CaptureState.Retry).window.seconds)
        // Still offline, so a manual retry fails again and opens window 2.
        session.retryNow()
        await(session) { (it as? CaptureState.Retry)?.window?.attemptNumber == 2 }
        // The countdown runs out and retries on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        await(session) { (it as? CaptureState.Retry)?.window?.attemptNumber == 3 }
        // The third round fails as well, which ends the retries.
        session.retryNow()

        assertEquals(
            CaptureState.Exit("三次重试后仍未取得时间戳，照片原件已保留。"),
            await(session) { it is CaptureState.Exit },
        )
        // After the three failed rounds the draft is no longer in the pending list.
        assertTrue(repository.observePendingPhotos(ACCOUNT).first().isEmpty())
    }

    @Test
    fun resumedDraftIsKeptWhenItsRetryIsCancelledAndLaterGetsItsTimestamp() = runBlocking<Unit> {
        // Builds, fills and persists a draft directly through the repository, so the session below
        // resumes it rather than shooting.
        val draft = repository.preparePhotoDraft(ACCOUNT, System.currentTimeMillis(), null)
        camera.takePhoto(draft.jpeg)
        repository.persistPhotoDraft(ACCOUNT, draft)
        // Resuming needs shared storage alone.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA)
        online(context, false)
        val interrupted = session(resumeEvidenceId = draft.id)
        // With camera denied, a resuming session starts in Permissions(true), not the
        // Permissions() seen when shooting.
        assertEquals(CaptureState.Permissions(true), interrupted.state.value)
        interrupted.refreshPermissions()
        // Offline, the refresh goes on to Retry without the camera being opened.
        await(interrupted) { it is CaptureState.Retry }
        // Cancelling gives Exit with no message and, unlike the three-round exit, leaves the draft
        // pending under its own id.
        interrupted.cancelNetworkRetry()
        assertEquals(CaptureState.Exit(), await(interrupted) { it is CaptureState.Exit })
        assertEquals(listOf(draft.id), repository.observePendingPhotos(ACCOUNT).first().map { it.id })

        online(context, true)
        // Back online, a fresh session for the same id gets its timestamp and opens Review for
        // that draft.
        val resumed = session(resumeEvidenceId = draft.id)
        resumed.refreshPermissions()
        assertEquals(CaptureState.Review(draft.id), await(resumed) { it is CaptureState.Review })
        assertTrue(requireNotNull(repository.observeOne(ACCOUNT, draft.id).first()).timestampAt > 0L)
    }

    /** Built with the permission reads CaptureScreen gives it (CapturePermissions is internal). */
    private fun session(resumeEvidenceId: String? = null, allowSimulatedEnvironment: Boolean = false) =
        CaptureViewModel(
            ACCOUNT,
            repository,
            PlatformChecks(context),
            { granted(Manifest.permission.CAMERA) && EvidenceStorageAccess.isGranted(context) },
            { EvidenceStorageAccess.isGranted(context) },
            { granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION) },
            allowSimulatedEnvironment,
            resumeEvidenceId,
        ).also(sessions::add)

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Runs the main looper (without moving its clock) until the state matches. */
    private fun await(session: CaptureViewModel, done: (CaptureState) -> Boolean): CaptureState =
        awaitOnMainLooper(seconds = 10, shown = { "state stayed ${session.state.value}" }) { session.state.value.takeIf(done) }

    private companion object {
        /**
         * Every session and repository call uses this one account id, so records the view model
         * writes are found by the queries here.
         */
        const val ACCOUNT = "0f8d5c2e-3b7a-4c19-9e64-2a1d7b5e8c30"
    }
}
