/*
 * Fixed ARGB colour constants; the object is private, so only code in this file can read them.
 */
package com.velbero.csj.home

import androidx.compose.ui.graphics.Color

/* Colours used by the Home screen. */
private object HomeColors {
    val Background = Color(0xFFF4F9FD)
    val Ink = Color(0xFF182B50)
    val CardTitle = Color(0xFF10265E)
    val Secondary = Color(0xFF4C5F8D)
    val Primary = Color(0xFF4845C5)
    val Line = Color(0xFFE6E9F2)
}
