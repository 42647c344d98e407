/*
 * Checks how screen recording failures are given a kind and a stage, and how the stored encoder
 * size choice reacts to recording outcomes. The first test starts ScreenRecordingService under
 * Robolectric with two empty intents and reads the Failed state it publishes, lifting the overlay
 * and then the microphone obstacle in turn. The second feeds thrown errors with stages to
 * screenRecordingFailure and compares the kind chosen. The third drives CodecModePreferences
 * through encoder failures and valid or invalid output. The service's result is read from the
 * class, not an instance, so it is cleared after each run and each test.
 */
package com.velbero.csj.capture.screen

import android.Manifest
import android.app.Application
import android.content.Intent
import android.system.ErrnoException
import android.system.OsConstants
import androidx.test.core.app.ApplicationProvider
import com.velbero.csj.awaitOnMainLooper
import com.velbero.csj.data.files.LocalScreenCapture
import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.util.concurrent.TimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenRecordingFailuresTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() {
        // Keeps one test's Failed state from satisfying the next test's wait.
        ScreenRecordingService.clearResult()
    }

    @Test
    fun recordingServiceFailsWithTheKindOfTheStepThatStoppedIt() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the service fails at the overlay step; the microphone is not
        // requested here.
        assertEquals(failure(ScreenRecordingFailureKind.OVERLAY_PERMISSION, ScreenRecordingStage.SHOW_OVERLAY), record(false))

        ShadowSettings.setCanDrawOverlays(true)
        // Overlay allowed and the microphone requested, but RECORD_AUDIO not yet granted, so it
        // fails at configuring the microphone.
        assertEquals(failure(ScreenRecordingFailureKind.MICROPHONE_PERMISSION, ScreenRecordingStage.CONFIGURE_MICROPHONE), record(true))

        // With the microphone allowed, the recording itself starts and finds that the consent
        // carries no projection.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(failure(ScreenRecordingFailureKind.PROJECTION_PERMISSION, ScreenRecordingStage.ACQUIRE_PROJECTION), record(true))
    }

    @Test
    fun thrownErrorsAreClassifiedByTheStageTheyHappenAt() {
        // ENOSPC wrapped in an IOException is the full-storage case.
        val full = ErrnoException("write", OsConstants.ENOSPC)
        assertEquals(ScreenRecordingFailureKind.STORAGE_FULL, kind(IOException(full), ScreenRecordingStage.WRITE_SAMPLES))
        // A full store only counts where the recording writes.
        assertEquals(ScreenRecordingFailureKind.UNKNOWN, kind(IOException(full), ScreenRecordingStage.SELECT_ENCODERS))
        assertEquals(ScreenRecordingFailureKind.STORAGE_ACCESS_DENIED, kind(IOException(AccessDeniedException("x")), ScreenRecordingStage.OPEN_OUTPUT))
        // The same exception type maps by stage. A SecurityException is a projection problem at
        // CREATE_DISPLAY but a storage one at CREATE_MUXER, and a plain IOException means a failed
        // finalization while draining but invalid output while validating.
        assertEquals(ScreenRecordingFailureKind.PROJECTION_PERMISSION, kind(SecurityException(), ScreenRecordingStage.CREATE_DISPLAY))
        assertEquals(ScreenRecordingFailureKind.STORAGE_ACCESS_DENIED, kind(SecurityException(), ScreenRecordingStage.CREATE_MUXER))
        assertEquals(ScreenRecordingFailureKind.SERVICE_REJECTED, kind(IllegalStateException(), ScreenRecordingStage.ENTER_FOREGROUND))
        assertEquals(ScreenRecordingFailureKind.ENCODER_TIMEOUT, kind(TimeoutException(), ScreenRecordingStage.WAIT_FIRST_VIDEO))
        assertEquals(ScreenRecordingFailureKind.CONFIGURATION_UNSUPPORTED, kind(IllegalArgumentException(), ScreenRecordingStage.CONFIGURE_AUDIO_ENCODER))
        assertEquals(ScreenRecordingFailureKind.FINALIZATION_FAILED, kind(IOException(), ScreenRecordingStage.DRAIN_ENCODERS))
        assertEquals(ScreenRecordingFailureKind.INVALID_OUTPUT, kind(IOException(), ScreenRecordingStage.VALIDATE_OUTPUT))
        // A failure classified earlier keeps its kind and stage wherever it surfaces.
        val display = ScreenRecordingFailures.known(ScreenRecordingFailureKind.DISPLAY_UNAVAILABLE, ScreenRecordingStage.READ_DISPLAY)
        // Wrapped two levels deep in a RuntimeException, the earlier failure is found and returned
        // unchanged, not reclassified at RECORDING.
        assertEquals(display, screenRecordingFailure(RuntimeException(ScreenRecordingFailureException(display)), ScreenRecordingStage.RECORDING))
        // The message begins with a prefix belonging to the SELECT_ENCODERS stage.
        assertTrue(screenRecordingFailure(IOException(), ScreenRecordingStage.SELECT_ENCODERS).message.startsWith("选择系统编码器时"))
    }

    @Test
    fun encoderFailuresFallBackToTheCompatibleSizeUntilTheFullSizeHasWorked() {
        val modes = CodecModePreferences(context)
        // With no stored history the full 1080x2400 size is used. A 0x0 request gets 720x1280
        // without compatibility mode.
        assertEquals(CodecVideoSize(1080, 2400, false), modes.read().selectSize(1080, 2400))
        assertEquals(CodecVideoSize(720, 1280, false), modes.read().selectSize(0, 0))

        modes.encoderFailed()
        // One encoder failure switches to 720x1280 in compatibility mode. A fresh
        // CodecModePreferences reads the same, so the choice is stored in preferences.
        assertEquals(CodecVideoSize(720, 1280, true), CodecModePreferences(context).read().selectSize(1080, 2400))
        // A good recording in the compatible mode does not bring the full size back.
        modes.validatedOutput(compatibilityMode = true)
        assertTrue(modes.read().selectSize(1080, 2400).compatibilityMode)

        // Clearing the preferences file resets the history. commit writes synchronously, so the
        // next call sees the empty file.
        context.getSharedPreferences("screen_codec_modes", 0).edit().clear().commit()
        modes.validatedOutput(compatibilityMode = false)
        modes.encoderFailed()
        // Once the full size has produced a valid file, encoder failures keep it ...
        assertEquals(CodecVideoSize(1080, 2400, false), modes.read().selectSize(1080, 2400))
        // ... but an invalid file always falls back.
        modes.invalidOutput()
        // An invalid file overrides the earlier successful full-size recording.
        assertEquals(CodecVideoSize(720, 1280, true), modes.read().selectSize(1080, 2400))
    }

    private fun record(microphone: Boolean): ScreenRecordingFailure? {
        val capture = LocalScreenCapture("capture-$microphone", File(context.filesDir, "screen/capture/CSJ_SCREEN.mp4"))
        // start only records the started intent. The next started service is then built and its
        // command run by hand.
        assertTrue(ScreenRecordingService.start(context, Intent(), Intent(), capture, microphone))
        val service = Robolectric.buildService(ScreenRecordingService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1).get()
        // Loops on the main looper until the published state is Failed.
        val failed = awaitOnMainLooper { ScreenRecordingService.state.value as? ScreenRecordingState.Failed }
        // The state's message is the failure's own message.
        assertEquals(failed.failure?.message, failed.message)
        // Started with startForegroundService, it entered the foreground before stopping itself,
        // as Android requires.
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).lastForegroundNotificationId != 0)
        // Cleared here so the next record call in the same test waits for a new Failed state.
        ScreenRecordingService.clearResult()
        return failed.failure
    }

    private fun failure(kind: ScreenRecordingFailureKind, stage: ScreenRecordingStage) = ScreenRecordingFailure(kind, stage)

    /**
     * Only the kind is compared; the stage passed in steers the classification.
     */
    private fun kind(error: Throwable, stage: ScreenRecordingStage) = screenRecordingFailure(error, stage).kind
}
