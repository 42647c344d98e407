/*
 * Draws a rounded, tinted notice banner whose message depends on the storage filter, with every
 * size multiplied by scale so it scales with the rest of the screen.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun StorageNotice(storage: EvidenceStorage, scale: Float) {
    Row(
        modifier = Modifier.padding(horizontal = 20f.dp * scale).fillMaxWidth()
            .heightIn(min = 43.5f.dp * scale)
            .background(Color(0xFFEBF0FF), RoundedCornerShape(12f.dp * scale))
            .padding(horizontal = 16f.dp * scale, vertical = 10f.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ListImage(R.drawable.csj_evidence_info, 19f.dp * scale, 19f.dp * scale)
        Spacer(Modifier.width(11f.dp * scale))
        // The when covers every EvidenceStorage value, so adding one requires a message here.
        val text = when (storage) {
            EvidenceStorage.ALL -> "未出证的证据保留在本机，出证后进行云端归档"
            EvidenceStorage.LOCAL -> "本机证据请及时导出备份"
            EvidenceStorage.CLOUD -> "已出证材料已完成云端归档"
        }
        // weight(1f) gives the text the width left after the icon and gap.
        ListText(text, 13.5f * scale, Modifier.weight(1f), Color(0xFF62749C), true)
    }
}
