/*
 * Runs the screen-sharing consent request as a suspend function object. It first runs an
 * environment preflight on the IO dispatcher, then builds a consent intent from
 * MediaProjectionManager and hands it to the activity-result launcher. Every early exit or failure
 * writes a user-facing message and clears busy. A successful launch is the only path that leaves
 * busy set.
 */
package com.velbero.csj.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import com.velbero.csj.MainActivity
import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingStage
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.capture.screen.screenRecordingFailure
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.LocalScreenCapture

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class RequestScreenConsent(
    private val context: Context,
    private val consentRequest: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val app: Context?,
    private val platform: PlatformChecks,
    private val mockEnvironment: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Tracks the step reached so a failure is reported against it; it moves to REQUEST_CONSENT
        // only after the preflight passes.
        var stage = ScreenRecordingStage.CHECK_ENVIRONMENT
        try {
            // A non-null result is the reason the environment blocks recording. If app is null,
            // the !! throws and the generic handler below catches it.
            val blockReason = withContext(Dispatchers.IO) { screenPreflight(app!!, platform, mockEnvironment.value) }
            if (blockReason != null) {
                message.value = blockReason
                busy.value = false
                return
            }
            stage = ScreenRecordingStage.REQUEST_CONSENT
            val mediaProjectionManager = context.getSystemService(MediaProjectionManager::class.java)
            if (mediaProjectionManager == null) {
                message.value = "系统未提供屏幕共享服务，无法打开授权"
                busy.value = false
                return
            }
            // On API 34 and later, the intent is tied to the default display configuration.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mediaProjectionManager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
            } else {
                mediaProjectionManager.createScreenCaptureIntent()
            }
            // Launching only opens the system dialog, and busy stays set on this path.
            consentRequest.launch(intent)
        } catch (error: CancellationException) {
            busy.value = false
            throw error
        } catch (error: Exception) {
            Log.w("CsjScreenSetup", "Unable to request screen sharing", error)
            val failure = screenRecordingFailure(error, stage)
            message.value = failure.message
            busy.value = false
        }
    }
}

/*
 * Checks the preconditions for screen recording after the user consents, then starts the recording
 * service with that consent. Network, overlay permission, microphone permission (only when
 * microphone is on) and a STARTED lifecycle are checked in order, and the first failure sets
 * message and returns. A repository capture is then begun and passed with a resume intent to
 * ScreenRecordingService.start. On success the session is registered and the capture reference is
 * dropped, so the finally block cleans up only a capture the service never took.
 */
internal suspend fun startScreenRecording(
    app: Context,
    context: Context,
    lifecycle: Lifecycle,
    consent: Intent,
    accountId: String,
    message: MutableState<String?>,
    microphone: MutableState<Boolean>,
    repository: EvidenceRepository,
    mockEnvironment: MutableState<Boolean>,
    location: MutableState<Boolean>,
    remark: MutableState<String>,
    busy: MutableState<Boolean>
) {
    val startedAt = System.currentTimeMillis()
    // Mutable holder shared with finishCapture, which receives the holder itself rather than its
    // value.
    val capture = Ref.ObjectRef<LocalScreenCapture?>()
    // Advanced before each risky step so the catch can log where preparation failed and map the
    // error by stage.
    var stage = ScreenRecordingStage.CHECK_ENVIRONMENT

    try {
        // Re-evaluated at each call, because the user may leave the screen during the suspending
        // repository call.
        fun isStarted(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

        if (screenNetwork(app) == null) {
            message.value = "当前未联网，恢复后请重新授权录屏"
            return
        }
        if (!Settings.canDrawOverlays(context)) {
            message.value = "悬浮窗权限已关闭，请重新授权后开始录屏"
            return
        }
        if (microphone.value && !context.granted(Manifest.permission.RECORD_AUDIO)) {
            message.value = "麦克风权限已关闭，请重新授权后开始录屏"
            return
        }
        if (!isStarted()) {
            message.value = "请回到录屏页后重新授权"
            return
        }

        stage = ScreenRecordingStage.PREPARE_OUTPUT
        val active =
            withContext(NonCancellable) {
                repository.beginScreenCapture(
                    accountId,
                    startedAt
                ).also { capture.element = it }
            }
        // Returning here leaves capture set, so the finally block finishes the new capture.
        if (!isStarted()) {
            message.value = "请回到录屏页后重新授权"
            return
        }

        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one, and the extra flags the return to screen capture.
        val resume =
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            ).putExtra("com.velbero.csj.OPEN_SCREEN_CAPTURE", true)
        stage = ScreenRecordingStage.START_SERVICE
        val started =
            ScreenRecordingService.start(
                app,
                resume,
                consent,
                active,
                microphone.value,
                !mockEnvironment.value
            )
        if (started) {
            ScreenSessionOwner.current =
                ScreenSession(
                    accountId,
                    active.id,
                    startedAt,
                    location.value,
                    remark.value
                )
            // The service now owns the capture, so clearing it keeps the finally block from
            // finishing a live recording.
            capture.element = null
        } else {
            // Uses the service's own failure text when it is in Failed state, and otherwise falls
            // back to a message about an unfinished recording.
            val failure = ScreenRecordingService.state.value as? ScreenRecordingState.Failed
            message.value = failure?.message ?: "当前录屏任务尚未结束，请先返回处理"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w(
            "CsjScreenSetup",
            "Screen preparation failed at $stage",
            error
        )
        message.value = screenRecordingFailure(error, stage).message
    } finally {
        // A capture still held here was never handed to the recording service.
        withContext(NonCancellable) {
            finishCapture(
                allocated = capture,
                repository = repository,
                accountId = accountId
            )
        }
        // Reset on every path, including early returns, errors and cancellation.
        busy.value = false
    }
}
