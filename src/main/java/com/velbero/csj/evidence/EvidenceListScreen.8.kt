/*
 * Lays out one row of the evidence list as stacked layers in a Box: a clickable main row, a "more"
 * button pinned to the top end and an optional action label pinned to the bottom end. Every size
 * is multiplied by scale, so the row grows or shrinks as one unit. The row's text, badges and
 * action all come from the EvidenceRowPresentation passed in, while size and date are formatted
 * straight from the EvidenceRecord.
 */
package com.velbero.csj.evidence

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.velbero.csj.data.EvidenceRecord

// Draws one evidence row: the media icon, the name, size, date and badges, the action link and the
// more button.
@Composable
internal fun EvidenceListRow(
    record: EvidenceRecord,
    presentation: EvidenceRowPresentation,
    scale: Float,
    onOpen: () -> Unit,
    onMore: () -> Unit,
) {
    // The system font scale is read here because the action label's text grows with it, and its
    // reserved width must grow too.
    val fontScale = LocalDensity.current.fontScale
    // Room kept free at the end of the badge row for the action label.
    val actionLabelWidth = presentation.action?.let { action ->
        (action.label.length * 14.5f * fontScale + 16f).dp * scale
    } ?: 0.dp
    Column(Modifier.fillMaxWidth()) {
        // The three children are drawn on top of each other, so the padding set on the inner texts
        // is what keeps them from running under the overlaid buttons.
        Box(Modifier.fillMaxWidth()) {
            // A tap anywhere on the row that misses the overlays calls onOpen.
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = onOpen, role = Role.Button),
                verticalAlignment = Alignment.Top,
            ) {
                EvidenceTypeIcon(
                    type = record.mediaType,
                    extension = presentation.extension,
                    scale = scale,
                )
                Spacer(Modifier.width((17.5f * scale).dp))
                Column(Modifier.weight(1f)) {
                    // The 40 dp end padding keeps the one-line name clear of the 44 dp "more"
                    // button that sits at the top end.
                    ListText(
                        text = presentation.name,
                        fontSize = 17f * scale,
                        medium = true,
                        maxLines = 1,
                        lineHeight = 24f * scale,
                        modifier = Modifier.fillMaxWidth().padding(end = 40.dp * scale),
                    )
                    Spacer(Modifier.height((1f * scale).dp))
                    // The type label and the formatted byte size share one line, joined by a
                    // middle dot.
                    ListText(
                        text = "${presentation.typeLabel} · ${evidenceFileSize(record.bytes)}",
                        fontSize = 13.5f * scale,
                        color = ListColors.Secondary,
                        lineHeight = 19.5f * scale,
                    )
                    ListText(
                        text = evidenceDate(record.capturedAt),
                        fontSize = 13.5f * scale,
                        color = ListColors.Secondary,
                        lineHeight = 19.5f * scale,
                    )
                    Spacer(Modifier.height((1f * scale).dp))
                    // The end padding keeps the badges from wrapping under the action label drawn
                    // at the bottom end. When the badges wrap, the lines are spaced 4 dp apart,
                    // and this gap does not scale.
                    FlowRow(
                        Modifier.fillMaxWidth().padding(end = actionLabelWidth),
                        horizontalArrangement = Arrangement.spacedBy((7.5f * scale).dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Certification and storage badges always show, and the warning badge
                        // shows only when fileWarning is non-null.
                        EvidenceBadge(presentation.certification, scale)
                        EvidenceBadge(presentation.storage, scale)
                        presentation.fileWarning?.let { EvidenceBadge(it, scale) }
                    }
                }
            }
            // The touch target is square at 44 dp × scale, while the icon inside is much smaller.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .size(44.dp * scale)
                    .clickable(onClick = onMore, role = Role.Button)
                    .semantics(mergeDescendants = false) {
                        // The spoken label is the item name followed by a fixed suffix, so screen
                        // readers can tell apart the "more" buttons of different rows.
                        contentDescription = presentation.name + "，更多操作"
                    },
            ) {
                ListImage(
                    resId = R.drawable.csj_evidence_more,
                    width = 17.dp * scale,
                    height = 3.dp * scale,
                    modifier = Modifier.align(Alignment.TopEnd)
                        .padding(top = 8f * scale.dp, end = (2f * scale).dp),
                )
            }
            // The action label calls the same onOpen as the row. Its minimum height keeps the tap
            // target large even for a single line of text.
            presentation.action?.let { action ->
                ListText(
                    text = action.label,
                    fontSize = 14.5f * scale,
                    color = ListColors.Primary,
                    medium = true,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .heightIn(min = 40.dp * scale)
                        .clickable(onClick = onOpen, role = Role.Button)
                        .padding(start = (8f * scale).dp, top = (5f * scale).dp),
                )
            }
        }
        // The divider is drawn as a fixed 1 dp line that does not scale, below a spacing that
        // does.
        Spacer(Modifier.height((15.5f * scale).dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE7EDF7)))
    }
}
