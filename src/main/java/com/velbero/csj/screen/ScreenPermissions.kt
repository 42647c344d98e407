/*
 * Groups five yes/no flags, one for each named permission.
 */
package com.velbero.csj.screen

internal data class ScreenPermissions(
    val storage: Boolean,
    val overlay: Boolean,
    val microphone: Boolean,
    val location: Boolean,
    val notifications: Boolean,
)
