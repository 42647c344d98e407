/*
 * Returns the same fixed metadata map for every key, ignoring the key.
 */
package com.velbero.csj

private class CsjNavigationMetadata(private val metadata: Map<String, Any>) : Function1<Any, Map<String, Any>> {
    override fun invoke(key: Any): Map<String, Any> = metadata
}
