/*
 * Per-storage row totals, computed before media-type and keyword filters apply.
 */
package com.velbero.csj.evidence

data class EvidenceListCounts(
    val all: Int,
    val local: Int,
    val cloud: Int,
)
