/*
 * Wraps clearAndExit(onExit) as a reusable no-argument function object.
 */
package com.velbero.csj.screen

internal class ClearAndExitCallback(
    private val onExit: () -> Unit,
) : () -> Unit {
    override fun invoke() = clearAndExit(onExit)
}
