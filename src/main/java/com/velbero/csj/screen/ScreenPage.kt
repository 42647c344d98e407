/*
 * The screen-recording pages' frame and button, and the recording-time format they show.
 */
package com.velbero.csj.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

/** Formats elapsed time as hours, minutes and seconds, for example 01:02:05. */
internal fun screenTime(elapsedMillis: Long): String {
    // Integer division drops the milliseconds. For 3,725,000 ms: 3725 s gives 1 h, 62 % 60 = 2 min
    // and 5 s, so 01:02:05. Hours do not wrap, so 100 hours shows as 100.
    val seconds = elapsedMillis / 1000L
    // Locale.ROOT keeps the digits ASCII whatever the device language is.
    return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L)
}

@Composable
internal fun ScreenPage(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Padding comes after verticalScroll, so it scrolls with the content instead of framing a
    // fixed viewport.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BasicText(title, style = TextStyle(fontSize = 22.sp))
        content()
    }
}

/**
 * The whole full-width row is the tap target. Padding sits after clickable, so the padded area
 * takes taps as well.
 */
@Composable
internal fun ScreenAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled action is drawn greyed and ignores taps; the minimum height is 48 dp.
    BasicText(
        text,
        Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(if (enabled) 0xFFD9E9FC else 0xFFE9EDF2))
            .clickable(enabled, role = Role.Button, onClick = onClick).padding(12.dp),
    )
}
