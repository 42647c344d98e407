/*
 * Holds a video width and height with a compatibilityMode flag, compared by value.
 */
package com.velbero.csj.capture.screen

internal data class CodecVideoSize(
    val width: Int,
    val height: Int,
    val compatibilityMode: Boolean,
)
