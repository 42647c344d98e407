/*
 * Separates a stop the user asked for from one set off by a size limit.
 */
package com.velbero.csj.capture

enum class StopPrompt { USER, SIZE_LIMIT }
