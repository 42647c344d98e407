/*
 * Function object that hands any key to navigation3's defaultContentKey and returns its result
 * unchanged.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.velbero.csj

import androidx.navigation3.runtime.defaultContentKey

object DefaultContentKey : (Any) -> Any {
    override fun invoke(key: Any): Any = defaultContentKey(key)
}
