/*
 * Maps an index to the wrapped content-type function's result for that item.
 */
package com.velbero.csj.evidence

class EvidenceItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
