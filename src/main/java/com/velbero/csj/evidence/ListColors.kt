/*
 * Fixed ARGB colors, visible only inside this file because the object is private.
 */
package com.velbero.csj.evidence

import androidx.compose.ui.graphics.Color

private object ListColors {
    val Primary = Color(0xFF4944CE)

    val Ink = Color(0xFF122B60)

    val Secondary = Color(0xFF7080A4)

    val Background = Color(0xFFF5F7FF)
}
