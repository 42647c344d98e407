/*
 * The evidence pages' button: a full-width text that is clickable while enabled.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The background colour differs when disabled, and a disabled clickable ignores taps; the
    // minimum height is 48 dp.
    BasicText(
        label,
        Modifier.fillMaxWidth().heightIn(min = 48.dp).background(Color(if (enabled) 0xFFD9E9FC else 0xFFE9EDF2))
            .clickable(enabled, role = Role.Button, onClick = onClick).padding(12.dp),
    )
}
