/*
 * List filter whose defaults match every storage group, media type and keyword.
 */
package com.velbero.csj.evidence

import com.velbero.csj.data.EvidenceMediaType

data class EvidenceListQuery(
    val storage: EvidenceStorage = EvidenceStorage.ALL,
    val mediaType: EvidenceMediaType? = null,
    val keyword: String = "",
)
