/*
 * Stored evidence is either abandoned or active with its mock entry.
 */
package com.velbero.csj.mock

sealed interface StoredEvidence {
    data object Abandoned : StoredEvidence
    data class Active(val entry: MockEvidenceEntry) : StoredEvidence
}
