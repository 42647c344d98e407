/*
 * Checks the preconditions for screen recording after the user consents, then starts the recording
 * service with that consent. Network, overlay permission, microphone permission (only when
 * microphone is on) and a STARTED lifecycle are checked in order, and the first failure sets
 * message and returns. A repository capture is then begun and passed with a resume intent to
 * ScreenRecordingService.start. On success the session is registered and the capture reference is
 * dropped, so the finally block cleans up only a capture the service never took.
 */
package com.velbero.csj.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import com.velbero.csj.MainActivity
import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenRecordingStage
import com.velbero.csj.capture.screen.ScreenRecordingState
import com.velbero.csj.capture.screen.screenRecordingFailure
import com.velbero.csj.data.EvidenceRepository
import com.velbero.csj.data.files.LocalScreenCapture

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun requestScreenConsent(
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
        fun requireStarted(): Boolean = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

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
        if (!requireStarted()) {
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
        if (!requireStarted()) {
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
            ScreenSessionOwner.setCurrent(
                ScreenSession(
                    accountId,
                    active.id,
                    startedAt,
                    location.value,
                    remark.value
                )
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
                element = capture,
                repository = repository,
                accountId = accountId
            )
        }
        // Reset on every path, including early returns, errors and cancellation.
        busy.value = false
    }
}
