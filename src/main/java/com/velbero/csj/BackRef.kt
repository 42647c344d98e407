/*
 * Callback that holds a back stack and calls back with it on each invocation.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private class BackRef(
    private val stack: NavBackStack<NavKey>,
) : () -> Unit {
    override fun invoke() {
        back(stack)
    }
}
