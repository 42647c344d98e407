/*
 * Gives every list item a null content type, ignoring the item.
 */
package com.velbero.csj.evidence

object EvidenceItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
