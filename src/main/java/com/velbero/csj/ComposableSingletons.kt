/*
 * Holds a shared no-op composable used as Verification screen content.
 */
package com.velbero.csj

import androidx.compose.runtime.Composable

internal object ComposableSingletons {
  // Content for a Verification destination that renders nothing
  val emptyVerificationContent: @Composable (Verification) -> Unit = {}
}
