/*
 * Maps an index to the wrapped key function's result for that item.
 */
package com.velbero.csj.evidence

class EvidenceItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
