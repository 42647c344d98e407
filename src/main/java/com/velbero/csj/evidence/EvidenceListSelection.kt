/*
 * Pairs a list of evidence records with the count summary that goes with it.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.EvidenceRecord

data class EvidenceListSelection(
    val records: List<EvidenceRecord>,
    val counts: EvidenceListCounts
)
