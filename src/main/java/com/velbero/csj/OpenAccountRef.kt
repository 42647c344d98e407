/*
 * Callback that holds a back stack and calls openAccount with it each time it is invoked.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private class OpenAccountRef(
    private val stack: NavBackStack<NavKey>,
) : () -> Unit {
    override fun invoke() {
        openAccount(stack)
    }
}
