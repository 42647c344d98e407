/*
 * Callback that holds a back stack and a hint state and passes both to openVerification each time
 * it is invoked.
 */
package com.velbero.csj

import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private class OpenVerificationRef(
    private val stack: NavBackStack<NavKey>,
    private val returnHint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openVerification(stack, returnHint)
    }
}
