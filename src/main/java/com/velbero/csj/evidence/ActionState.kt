package com.velbero.csj.evidence

/**
 * Holds whether an action is running, with optional progress and message.
 */
data class ActionState(val working: Boolean = false, val progress: Int? = null, val message: String? = null)
