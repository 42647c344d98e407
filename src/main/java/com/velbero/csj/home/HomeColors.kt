/*
 * Fixed ARGB colour constants for the Home screen's files.
 */
package com.velbero.csj.home

import androidx.compose.ui.graphics.Color

/* Colours used by the Home screen. */
internal object HomeColors {
    val background = Color(0xFFF4F9FD)
    val ink = Color(0xFF182B50)
    val cardTitle = Color(0xFF10265E)
    val secondary = Color(0xFF4C5F8D)
    val primary = Color(0xFF4845C5)
    val line = Color(0xFFE6E9F2)
}
