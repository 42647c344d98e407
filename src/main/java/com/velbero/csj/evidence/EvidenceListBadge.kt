package com.velbero.csj.evidence

/**
 * Immutable label and tone pair for one badge on an evidence list.
 */
data class EvidenceListBadge(
    val label: String,
    val tone: EvidenceBadgeTone,
)
