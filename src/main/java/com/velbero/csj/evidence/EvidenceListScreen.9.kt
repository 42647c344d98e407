/*
 * Private Compose pieces for an evidence list: a type tile, a tone-coloured badge and an
 * empty-state block. The tile and badge multiply every size by a caller-supplied scale, so 1 gives
 * the base size in dp and 0.5 halves it. The empty state uses fixed dp. Text goes through ListText
 * and images through ListImage, with shared colours from ListColors.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.velbero.csj.data.EvidenceMediaType

@Composable
private fun EvidenceTypeIcon(type: EvidenceMediaType, extension: String, scale: Float) = Box(
    Modifier.size((74 * scale).dp, (71 * scale).dp).background(Color(0xFFEAF0FF), RoundedCornerShape((16 * scale).dp)),
    Alignment.TopStart
) {
    // The icon area spans 14.5 to 44 units from the top and the extension label starts at 47,
    // leaving a 3 dp gap at scale 1.
    Box(Modifier.align(Alignment.TopCenter).padding(top = (14.5f * scale).dp).size((33 * scale).dp, (29.5f * scale).dp), Alignment.Center) {
        when (type) {
            EvidenceMediaType.PHOTO -> ListImage(R.drawable.csj_evidence_photo, (31.1091f * scale).dp, (26.6394f * scale).dp)
            EvidenceMediaType.AUDIO -> ListImage(R.drawable.csj_evidence_audio, (20.3818f * scale).dp, (28.8742f * scale).dp)
            // VIDEO and SCREEN share one drawable, so both show the same icon.
            EvidenceMediaType.VIDEO,
            EvidenceMediaType.SCREEN -> ListImage(R.drawable.csj_evidence_video, (31.5561f * scale).dp, (22.1697f * scale).dp)
        }
    }
    ListText(
        extension,
        11.5f * scale,
        Modifier.align(Alignment.TopCenter).padding(top = (47 * scale).dp),
        ListColors.primary
    )
}

@Composable
private fun EvidenceBadge(badge: EvidenceListBadge, scale: Float) {
    // Each tone maps to a background and text colour pair. The vertical padding below equals scale
    // itself, which is 1 dp at scale 1.
    val (background, foreground) = when (badge.tone) {
        EvidenceBadgeTone.PURPLE -> Color(0xFFE7EDFF) to ListColors.primary
        EvidenceBadgeTone.TEAL -> Color(0xFFD9F3EF) to Color(0xFF3C9396)
        EvidenceBadgeTone.WARNING -> Color(0xFFFCE2EB) to Color(0xFFBC2861)
        EvidenceBadgeTone.MUTED -> Color(0xFFE9EDF5) to ListColors.secondary
    }
    ListText(
        badge.label,
        12.5f * scale,
        Modifier.background(background, RoundedCornerShape((10 * scale).dp))
            .padding(horizontal = (7 * scale).dp, vertical = (scale).dp),
        foreground,
        lineHeight = 18f * scale
    )
}

@Composable
private fun ListEmpty(message: String, onAction: () -> Unit, label: String = "返回首页") = Column(
    Modifier.fillMaxWidth().padding(vertical = 26.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.CenterHorizontally
) {
    ListText(message, 15f, color = ListColors.secondary)
    // The clickable comes before padding, so the 12 dp padding counts as part of the touch target.
    ListText(label, 14f, Modifier.clickable(role = Role.Button, onClick = onAction).padding(12.dp), ListColors.primary)
}
