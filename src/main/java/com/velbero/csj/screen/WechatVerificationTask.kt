/*
 * Runs a WeChat verification for one ScreenVerificationAttempt and reports the result to
 * ScreenRecordingService. If verifying or reporting fails, SIGNATURE_UNAVAILABLE is reported
 * instead. Afterwards the attempt is cancelled in the service and busy is cleared.
 */
package com.velbero.csj.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velbero.csj.capture.screen.ScreenRecordingService
import com.velbero.csj.capture.screen.ScreenVerificationAttempt
import com.velbero.csj.capture.screen.WechatVerificationResult
import com.velbero.csj.mock.MockScreenAppVerifier

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class WechatVerificationTask(
    private val app: Context?,
    private val attempt: ScreenVerificationAttempt,
    private val verifier: MockScreenAppVerifier,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            try {
                // A null app sends control to the fallback branch below.
                val context = app!!
                val result = verifier.verifyWechat()
                ScreenRecordingService.completeWechatVerification(context, attempt, result)
            } catch (error: CancellationException) {
                // Cancellation skips the fallback report but still runs the finally block.
                throw error
            } catch (_: Exception) {
                // Any failure while verifying or completing is reported as an unavailable signature
                ScreenRecordingService.completeWechatVerification(
                    app,
                    attempt,
                    WechatVerificationResult.SIGNATURE_UNAVAILABLE,
                )
            }
        } finally {
            // Runs after success, fallback or cancellation, releasing the attempt before busy is
            // cleared.
            ScreenRecordingService.cancelWechatVerification(attempt)
            busy.value = false
        }
    }
}
