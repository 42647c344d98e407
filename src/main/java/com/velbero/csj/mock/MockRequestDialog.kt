/*
 * Shows the log's pending mock requests one at a time in a modal dialog, oldest first. The pending
 * list is collected as lifecycle-aware state, and only its head entry is rendered. Both a dismiss
 * request and the bottom button call dismiss on that entry, which removes it so that the next
 * recomposition shows the following one. Nothing is composed when the log is disabled or the list
 * is empty.
 */
package com.velbero.csj.mock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
public fun MockRequestDialog(
    log: MockRequestLog,
) {
    if (!log.enabled) {
        return
    }
    val requests by log.pending.collectAsStateWithLifecycle()
    // An empty list leaves early, which removes the dialog; the next recorded request brings it
    // back.
    val request = requests.firstOrNull() ?: return
    // The lambda is keyed on request so it always carries the entry currently shown. A stale
    // lambda would pass an older entry, and dismiss ignores that because it compares the entry by
    // identity with the head.
    val onDismiss = remember(log, request) {
        {
            log.dismiss(request)
        }
    }

    // Clicking outside does not dismiss, so entries leave only on back or the button. Turning off
    // the platform default width lets the column's own width limits apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(0.92f)
                .background(Color.White)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BasicText(
                text = "Mock 请求",
                style = TextStyle(fontSize = 20.sp),
            )

            // With three pending entries, this shows a count of 2 remaining.
            if (requests.size > 1) {
                BasicText(text = "还有 ${requests.size - 1} 条请求待查看")
            }

            // Keying on the request resets the remembered scroll position and text, so each new
            // entry starts at the top.
            key(request) {
                val parametersText = remember(request) {
                    request.parametersJson
                }
                SelectionContainer(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        BasicText(text = "${request.method} ${request.url}")
                        BasicText(text = "请求参数")
                        BasicText(
                            text = parametersText,
                            style = TextStyle(
                                fontSize = 14.sp,
                                fontFamily = FontFamily.Monospace,
                            ),
                        )
                    }
                }
            }

            // The label depends on whether more entries are waiting, but both labels run the same
            // dismiss.
            BasicText(
                text = if (requests.size > 1) {
                    "下一条"
                } else {
                    "关闭"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(Color(0xFFD9E9FC))
                    .clickable(
                        role = Role.Button,
                        onClick = onDismiss,
                    )
                    .padding(12.dp),
            )
        }
    }
}
