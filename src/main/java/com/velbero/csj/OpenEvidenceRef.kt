/*
 * Callback that holds a back stack, a fixed account id and a hint state, and passes all three to
 * openEvidence on every invocation.
 */
package com.velbero.csj

import androidx.compose.runtime.MutableState
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private class OpenEvidenceRef(
    private val stack: NavBackStack<NavKey>,
    private val accountId: String,
    private val returnHint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openEvidence(stack, accountId, returnHint)
    }
}
