/*
 * Shows two modal dialogs for screen recording: a vendor notice whose close button stays disabled
 * during a countdown, and a guide that lists numbered setup steps. Both use HelpPanel, a white,
 * padded column capped at 640dp. Each has a scrollable middle section that shrinks before the
 * title and buttons do. The notice measures its countdown against SystemClock.elapsedRealtime, so
 * closeAtElapsedMillis must be on that same clock. In the help dialog, returnToNotice changes only
 * the button label; onClose runs either way.
 */
package com.velbero.csj.screen

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velbero.csj.R
import kotlinx.coroutines.delay

@Composable
fun ScreenVendorNoticeDialog(
    vendor: ScreenRecordingVendor,
    closeAtElapsedMillis: Long,
    onTutorial: () -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on closeAtElapsedMillis, so a new deadline resets the state. The first value is
    // computed at once, so the first frame already shows the right count instead of waiting for
    // the first 250ms tick.
    val remaining = remember(closeAtElapsedMillis) {
        mutableIntStateOf(
            screenVendorNoticeRemainingSeconds(
                closeAtElapsedMillis = closeAtElapsedMillis,
                nowElapsedMillis = SystemClock.elapsedRealtime(),
            ),
        )
    }

    // Refresh the countdown until the notice may be closed.
    LaunchedEffect(closeAtElapsedMillis) {
        // Polls every 250ms, so the shown second lags the real clock by at most a quarter second.
        // The loop, and with it the effect, ends once the helper returns 0 or less. A changed
        // deadline restarts it.
        while (remaining.intValue > 0) {
            delay(250)
            remaining.intValue = screenVendorNoticeRemainingSeconds(
                closeAtElapsedMillis = closeAtElapsedMillis,
                nowElapsedMillis = SystemClock.elapsedRealtime(),
            )
        }
    }

    // The dismiss callback is empty and back-press and outside-tap dismissal are off, so the two
    // buttons are the only way to leave this dialog.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        HelpPanel {
            BasicText(
                text = vendor.title,
                style = TextStyle(fontSize = 20.sp),
            )
            // weight(1f, fill = false) lets the summary take only the height it needs. When the
            // panel reaches its height cap, the summary shrinks and scrolls so the buttons stay on
            // screen.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(vendor.summary)
            }
            ScreenAction(text = "查看设置指引", onClick = onTutorial)
            // The label carries the seconds while the count is positive. The button is enabled
            // only when the count is exactly 0.
            ScreenAction(
                text = if (remaining.intValue > 0) "关闭（${remaining.intValue}秒）" else "关闭",
                enabled = remaining.intValue == 0,
                onClick = onClose,
            )
        }
    }
}

@Composable
fun ScreenRecordingHelpDialog(
    vendor: ScreenRecordingVendor?,
    returnToNotice: Boolean,
    onClose: () -> Unit,
) {
    // Sections are rebuilt only when vendor changes; a null vendor is passed straight to
    // screenRecordingHelp.
    val sections = remember(vendor) { screenRecordingHelp(vendor) }
    // Unlike the notice, back press and outside taps here call onClose.
    Dialog(onDismissRequest = onClose) {
        HelpPanel {
            BasicText(
                text = stringResource(R.string.screen_recording_guide, stringResource(R.string.app_name)),
                style = TextStyle(fontSize = 20.sp),
            )
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                sections.forEach { section ->
                    BasicText(
                        text = section.title,
                        style = TextStyle(fontSize = 17.sp),
                    )
                    // Numbering starts at 1 and restarts in each section.
                    section.steps.forEachIndexed { index, step ->
                        BasicText(text = "${index + 1}. $step")
                    }
                }
            }
            ScreenAction(
                text = if (returnToNotice) "返回提示" else "返回准备页",
                onClick = onClose,
            )
        }
    }
}

@Composable
private fun HelpPanel(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content lambda runs in ColumnScope, so callers can apply weight to their scrollable
    // child.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 640.dp)
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
