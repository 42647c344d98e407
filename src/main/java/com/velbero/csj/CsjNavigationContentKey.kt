/*
 * Maps any navigation key to Navigation 3's default content key.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.velbero.csj

private object CsjNavigationContentKey : Function1<Any, Any> {
    override fun invoke(key: Any): Any = androidx.navigation3.runtime.defaultContentKey(key)
}
