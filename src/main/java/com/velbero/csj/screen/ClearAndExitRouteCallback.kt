/*
 * Same adapter as ClearAndExitCallback: invoking it calls clearAndExit(onExit).
 */
package com.velbero.csj.screen

internal class ClearAndExitRouteCallback(
    private val onExit: () -> Unit,
) : () -> Unit {
    override fun invoke() = clearAndExit(onExit)
}
