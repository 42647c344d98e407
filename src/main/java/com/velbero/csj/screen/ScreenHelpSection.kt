/*
 * Holds one help topic: a title and its ordered steps.
 */
package com.velbero.csj.screen

data class ScreenHelpSection(
    val title: String,
    val steps: List<String>
)
