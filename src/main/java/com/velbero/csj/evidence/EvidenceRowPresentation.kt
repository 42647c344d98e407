/*
 * Display-ready values for one evidence row; the warning badge and the row action may each be
 * null.
 */
package com.velbero.csj.evidence

data class EvidenceRowPresentation(
    val name: String,
    val extension: String,
    val typeLabel: String,
    val certification: EvidenceListBadge,
    val storage: EvidenceListBadge,
    val fileWarning: EvidenceListBadge?,
    val action: EvidenceRowAction?
)
