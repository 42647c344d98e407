/*
 * Draws a single-line search field as a rounded, tinted box holding a search icon, the editable
 * text and a clear label that appears only while there is text. The caller owns the text: the
 * field shows `value` and reports every edit, including clearing, through `onValueChange`, so the
 * caller's state stays the single source. `scale` multiplies each size; for example, 1.5 gives
 * 30dp side padding and a 24f text size.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

@Composable
private fun EvidenceSearch(value: String, onValueChange: (String) -> Unit, scale: Float) {
    // The focus manager is read here so the search key action below can drop focus from this
    // field.
    val focusManager = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(horizontal = 20.dp * scale)
            .fillMaxWidth()
            .heightIn(min = 40.5.dp * scale)
            .clip(RoundedCornerShape(16.dp * scale))
            .background(Color(0xFFF0F3FA))
            .semantics {
                // The field has no visible placeholder, so this description is the label that
                // screen readers announce.
                contentDescription = "搜索证据名称或编号"
            },
        textStyle = listStyle(scale * 16f, ListColors.ink),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = remember(focusManager) {
            // Pressing the search key only hides the keyboard; filtering follows the text itself
            KeyboardActions(onSearch = {
                focusManager.clearFocus()
            })
        },
        singleLine = true,
        decorationBox = { inner ->
            Row(
                modifier = Modifier.padding(horizontal = 13.dp * scale, vertical = 8.dp * scale),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ListImage(R.drawable.csj_evidence_search, 17.dp * scale, 17.dp * scale)
                Spacer(modifier = Modifier.width(10.dp * scale))
                // Weight 1f gives the text whatever width the icon and clear label leave, which
                // keeps the label at the right edge. `inner()` must be called exactly once in a
                // decorationBox.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    inner()
                }
                // Clearing sends an empty string through the same callback as typing, so the
                // caller's filter and this label react the same way.
                if (value.isNotEmpty()) {
                    ListText(
                        "清空",
                        scale * 13f,
                        Modifier
                            .clickable(onClick = { onValueChange("") }, role = Role.Button)
                            .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                        ListColors.secondary
                    )
                }
            }
        }
    )
}
