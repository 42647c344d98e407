/*
 * Shows a non-dismissible timestamp retry prompt with the window's message, the round out of
 * MAX_ROUNDS and the seconds left. Confirming retries at once.
 */
package com.velbero.csj.capture

import androidx.compose.runtime.Composable

@Composable
internal fun CaptureNetworkRetryPrompt(
    mediaName: String,
    window: CaptureRetryWindow,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
) {
    CapturePrompt(
        title = "${mediaName}时间戳申请重试",
        message = "${window.message}\n第 ${window.attemptNumber}/${CaptureNetworkRetry.MAX_ROUNDS} " +
            "次重试，${window.seconds} 秒后自动重试。",
        confirm = "立即重试",
        onConfirm = onRetry,
        onContinue = onCancel,
        continueLabel = "取消",
        dismissOnBackOrOutside = false,
    )
}
