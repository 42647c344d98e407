/*
 * Runs the screen-sharing consent request as a suspend function object. It first runs an
 * environment preflight on the IO dispatcher, then builds a consent intent from
 * MediaProjectionManager and hands it to the activity-result launcher. Every early exit or failure
 * writes a user-facing message and clears busy. A successful launch is the only path that leaves
 * busy set.
 */
package com.velbero.csj.screen

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import com.velbero.csj.capture.device.PlatformChecks
import com.velbero.csj.capture.screen.ScreenRecordingStage
import com.velbero.csj.capture.screen.screenRecordingFailure

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
