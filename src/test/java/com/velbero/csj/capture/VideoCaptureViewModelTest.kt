/*
 * Runs VideoCaptureViewModel from the environment check through recording, finalizing,
 * timestamping and review. It also covers the failure paths: storage lost mid-recording, a device
 * change, an empty file, leaving while the file is being prepared, and an abandon cut short by
 * lost storage access. record() takes a session to a running recording. Most tests start there,
 * then change the shadowed device or the capture file to set off a path. await moves the main
 * looper's clock in 50 ms steps while it waits. One test hosts VideoCaptureScreen in an activity
 * and presses its buttons through Compose semantics nodes, which is why tearDown closes the screen
 * before the database.
 */
package com.velbero.csj.capture

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.media.AudioManager
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.MockBindings
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.close
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.device.StandInVideoCameraController
import com.velbero.csj.composeRoots
import com.velbero.csj.data.CertificateStatus
import com.velbero.csj.data.EvidenceDatabase
import com.velbero.csj.data.EvidenceMediaType
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.PaymentStatus
import com.velbero.csj.data.files.LocalVideoCapture
import com.velbero.csj.mock.MockRequestLog
import com.velbero.csj.online
import com.velbero.csj.texts
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * VideoCaptureViewModel as VideoCaptureScreen builds it, on the repository as MockBindings builds
 * it (Room, the Documents file store, the traced mock evidence service), with the device read
 * through PlatformChecks from Robolectric's shadows. The recording comes from the stand-in camera
 * in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCaptureViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val camera = StandInVideoCameraController()
    private lateinit var database: EvidenceDatabase
    /**
     * Set only by the test that hosts the screen; tearDown passes it to close whether or not it
     * was set.
     */
    private var screen: ActivityController<ComponentActivity>? = null
    private lateinit var repository: EvidenceRepository

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Recording audio is granted as well, since the session's permission lambda reads
        // videoGranted from CapturePermissions.
        shadowOf(context).grantPermissions(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        )
        // Online so a finished recording can be timestamped.
        online(context)
        // The database and repository as the app's Dagger module builds them.
        database = MockBindings.database(context)
        repository = MockBindings.repository(context, database, MockBindings.evidenceService(MockBindings.service(context), MockRequestLog(false)))
    }

    @After
    fun tearDown() {
        close(screen)
        database.close()
    }

    @Test
    fun recordingIsFinalizedTimestampedAndOpensReview() = runBlocking<Unit> {
        // The screen finds this session under its own key and stops it through its buttons.
        val page = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { screen = it }.get()
        // The factory runs only if the provider holds nothing under that key. Registering here
        // first means the screen's lookup of the same key returns this session.
        val session = ViewModelProvider(page, viewModelFactory { initializer { session() } })["video:$ACCOUNT", VideoCaptureViewModel::class.java]
        // The recording is started on the view model directly. The screen is attached afterwards
        // only to stop it.
        val capture = record(session)
        var reviewed: String? = null
        // The second callback receives the evidence id the screen hands on for review.
        page.setContent { VideoCaptureScreen(ACCOUNT, repository, false, {}, { reviewed = it }, {}, {}) }
        // Pressing stop only raises the USER prompt. The recording keeps running until the
        // dialog's confirm button is pressed.
        page.click("停止录像")
        assertEquals(StopPrompt.USER, (session.state.value as VideoState.RecordingVideo).prompt)
        // Waits for the confirmation dialog's text before pressing its button.
        awaitOnMainLooper { page.nodes().firstOrNull { "结束录像？" in it.texts() } }
        page.click("结束取证")

        val review = await(session) { it is VideoState.Review } as VideoState.Review
        // The state and the screen's review callback must both carry the recording's id.
        assertEquals(capture.id, review.evidenceId)
        assertEquals(capture.id, awaitOnMainLooper { reviewed })
        val record = requireNotNull(repository.observeOne(ACCOUNT, review.evidenceId).first())
        assertEquals(EvidenceMediaType.VIDEO, record.mediaType)
        // The duration must be exactly 2_000 ms, and the stored size must equal the length of the
        // file the capture wrote.
        assertEquals(2_000L, record.durationMillis)
        assertEquals(capture.file.length(), record.bytes)
        assertTrue(record.timestampAt > 0L)
        assertTrue(File(requireNotNull(record.tsaPath)).length() > 0L)
        // Saved, the recording is ordered, paid and issued its certificate.
        repository.save(ACCOUNT, record.id)
        repository.prepareOrder(ACCOUNT, record.id) {}
        assertEquals(PaymentStatus.PAID, repository.submitPayment(ACCOUNT, record.id).payment)
        assertEquals(CertificateStatus.ISSUED, repository.finishIssuance(ACCOUNT, record.id).certificate)
    }

    @Test
    fun storageRunningOutStopsTheRecording() = runBlocking<Unit> {
        val session = session()
        // Collection starts before recording so short-lived states such as Finalizing still reach
        // the list.
        val seen = states(session)
        val capture = record(session)
        // The recording handle is taken now so its closing can be checked after the failure.
        val recording = requireNotNull(session.active?.recording)
        // The capture's folder went away with its storage: no usable bytes are left there.
        capture.file.parentFile!!.deleteRecursively()

        await(session) { it is VideoState.Failed }
        // Losing the folder must close the recording, pass through the low-storage Finalizing
        // state and leave no pending video.
        assertTrue(recording.isClosed)
        assertTrue(VideoState.Finalizing("剩余存储空间不足 200 MB，正在结束录像…") in seen)
        assertNull(repository.observePendingVideo(ACCOUNT).first())
    }

    @Test
    fun environmentChangeBlocksTheTimestampAndKeepsTheFile() = runBlocking<Unit> {
        val session = session()
        val capture = record(session)
        // Switching the audio manager into a call during the recording is the environment change.
        requireNotNull(context.getSystemService(AudioManager::class.java)).mode = AudioManager.MODE_IN_CALL

        val changed = await(session) { it is VideoState.EnvironmentChanged } as VideoState.EnvironmentChanged
        assertEquals("通话中无法可靠录制，请结束通话后再取证", changed.reason)
        // interceptBack returns true in this state, so back is taken by the session until the
        // change is acknowledged.
        assertTrue(session.interceptBack())
        session.acknowledgeEnvironmentChange()

        // After acknowledging, the session exits. No evidence record exists for the capture, yet
        // its file on disk still has bytes.
        assertEquals(VideoState.Exit, await(session) { it == VideoState.Exit })
        assertNull(repository.observeOne(ACCOUNT, capture.id).first())
        assertTrue(capture.file.length() > 0L)
    }

    @Test
    fun blockedDeviceCheckIsPassedOnlyByAnAllowedSimulation() = runBlocking<Unit> {
        // ADB is on before the session exists, so the check that enterForeground starts reports
        // the device blocked.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val session = session()
        session.enterForeground()
        val blocked = await(session) { it is VideoState.Environment } as VideoState.Environment
        assertFalse(blocked.checked.canCapture)
        // Without permission to simulate, neither openPreview nor the simulated check moves the
        // state off the blocked result.
        session.openPreview()
        session.checkEnvironment(simulated = true)
        assertEquals(blocked, session.state.value)

        val allowed = session(allowSimulatedEnvironment = true)
        allowed.enterForeground()
        // The real check that entering starts is let finish first, so its result cannot land after
        // the simulated one.
        await(allowed) { it is VideoState.Environment }
        allowed.checkEnvironment(simulated = true)
        // Waits for the simulated result in particular, since a real Environment state was
        // published first.
        val simulated = await(allowed) {
            (it as? VideoState.Environment)?.checked?.simulated == true
        } as VideoState.Environment
        assertTrue(simulated.checked.canCapture)
        allowed.openPreview()
        // Ready(true) here, against Ready(false) after the real checks elsewhere in this file.
        assertEquals(VideoState.Ready(true), allowed.state.value)
    }

    @Test
    fun leavingWhileTheFileIsPreparedGoesBackToReady() = runBlocking<Unit> {
        val session = session()
        session.enterForeground()
        await(session) { it is VideoState.Environment }
        session.openPreview()
        // Every thread of the IO dispatcher is held until the app has been left, so the file's
        // preparation cannot finish before that.
        val release = CountDownLatch(1)
        // Dispatchers.IO allows the larger of 64 threads and the processor count by default, so
        // this many blocked tasks fill it.
        val held = CountDownLatch(maxOf(64, Runtime.getRuntime().availableProcessors()))
        // Each task counts down, then blocks on release.
        repeat(held.count.toInt()) { CoroutineScope(Dispatchers.IO).launch { held.countDown(); release.await() } }
        // All tasks must be running before start, so the file's preparation finds no free IO
        // thread.
        assertTrue(held.await(10, TimeUnit.SECONDS))
        session.start(camera, dark = false, useLocation = false)
        // The preparation cannot run, so the state is still Preparing right after start returns.
        assertEquals(VideoState.Preparing, session.state.value)
        session.leaveForeground()
        session.enterForeground()
        // With the IO threads freed, the late preparation must not start a recording: the session
        // settles on Ready(false) with no active capture.
        release.countDown()
        assertEquals(VideoState.Ready(false), await(session) { it != VideoState.Preparing })
        assertNull(session.active)
    }

    @Test
    fun emptyRecordingIsRefused() = runBlocking<Unit> {
        val session = session()
        val capture = record(session)
        // The encoder wrote nothing into the file.
        capture.file.writeBytes(ByteArray(0))
        // Stops the same way the abandon test does: manual stop, then finish.
        session.requestManualStop()
        session.finishRecording()

        // The empty file gives Failed with this message, and no record is saved.
        assertEquals(
            VideoState.Failed("未生成有效录像，所选位置的已有文件未被覆盖。"),
            await(session) { it is VideoState.Failed },
        )
        assertNull(repository.observeOne(ACCOUNT, capture.id).first())
    }

    @Test
    fun abandonCutShortByStorageIsFinishedByReconcile() = runBlocking<Unit> {
        val session = session()
        // The recording goes through a manual stop to Review before it is abandoned.
        val capture = record(session)
        session.requestManualStop()
        session.finishRecording()
        await(session) { it is VideoState.Review }

        // The service takes the abandon, but the file cannot be removed without shared storage.
        storageAccess(AppOpsManager.MODE_IGNORED)
        // abandonVideo must throw while the op is ignored. The empty catch accepts any Exception.
        try {
            repository.abandonVideo(ACCOUNT, capture.id)
            fail("the video was removed without storage access")
        } catch (expected: Exception) {
        }
        // After the failed removal the record remains, flagged videoAbandoning. It is no longer
        // the pending video, and its file is still on disk.
        assertTrue(requireNotNull(repository.observeOne(ACCOUNT, capture.id).first()).videoAbandoning)
        assertNull(repository.observePendingVideo(ACCOUNT).first())
        assertTrue(capture.file.isFile)

        storageAccess(AppOpsManager.MODE_ALLOWED)
        // With access back, reconcile finishes the flagged abandon: the record and the file are
        // both gone.
        repository.reconcileVideoAbandons(ACCOUNT)
        assertNull(repository.observeOne(ACCOUNT, capture.id).first())
        assertFalse(capture.file.exists())
    }

    /** Built with the arguments VideoCaptureScreen gives it. */
    private fun session(allowSimulatedEnvironment: Boolean = false) = VideoCaptureViewModel(
        ACCOUNT,
        repository,
        PlatformChecks(context),
        { CapturePermissions.read(context).videoGranted },
        allowSimulatedEnvironment,
    )

    /** Takes the session from the environment check to a running recording on the stand-in camera. */
    private fun record(session: VideoCaptureViewModel): LocalVideoCapture {
        session.enterForeground()
        val environment = await(session) { it is VideoState.Environment } as VideoState.Environment
        // Fails at once if the shadowed device blocks capture, for example with ADB left on.
        assertTrue(environment.checked.canCapture)
        session.openPreview()
        // Ready(false), as after every real check here; only the allowed simulation gave
        // Ready(true).
        assertEquals(VideoState.Ready(false), session.state.value)
        session.start(camera, dark = false, useLocation = false)
        await(session) { it is VideoState.RecordingVideo }
        // The capture's file is what the tests later delete, empty or measure.
        val capture = requireNotNull(session.active).capture
        return capture
    }

    /** The nodes on the page and in its open dialog. */
    private fun ComponentActivity.nodes() = listOfNotNull(window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        .flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** Clicks the button with the label once the page or its dialog shows it. */
    private fun ComponentActivity.click(label: String) =
        awaitOnMainLooper { nodes().firstOrNull { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null } }
            .config[SemanticsActions.OnClick].action!!.invoke()

    /** Every state the session publishes from now on, in order. */
    private fun states(session: VideoCaptureViewModel): List<VideoState> {
        val seen = mutableListOf<VideoState>()
        // Dispatchers.Unconfined starts the collector at once on this thread instead of queueing
        // it. The list is filled as long as the session's scope lives.
        session.viewModelScope.launch(Dispatchers.Unconfined) { session.state.collect { seen += it } }
        return seen
    }

    /** All-files access is an app op on SDK 35; Robolectric allows it unless told otherwise. */
    private fun storageAccess(mode: Int) {
        val appOps = requireNotNull(context.getSystemService(AppOpsManager::class.java))
        // Sets the all-files op for this app's uid and package. MODE_IGNORED takes the access
        // away, and MODE_ALLOWED gives it back.
        shadowOf(appOps).setMode("android:manage_external_storage", Process.myUid(), context.packageName, mode)
    }

    /** Runs the main looper, moving its clock on in small steps, until the state matches. */
    private fun await(session: VideoCaptureViewModel, done: (VideoState) -> Boolean): VideoState =
        awaitOnMainLooper(Duration.ofMillis(50), 10, { "state stayed ${session.state.value}" }) { session.state.value.takeIf(done) }

    private companion object {
        /**
         * Every session and repository call uses this one account id, so the queries find what the
         * session wrote.
         */
        const val ACCOUNT = "5b9e2f4a-7c31-4d8e-a6f0-93c2d1e4b7a5"
    }
}
