/*
 * Four possible outcomes returned by OriginalStatusCheck.
 */
package com.velbero.csj.data

enum class OriginalStatus { AVAILABLE, MISSING, UNREADABLE, CHANGED }
