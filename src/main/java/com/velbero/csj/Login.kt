/*
 * Serializable navigation key that records a source string, which has no default.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Login(val source: String) : NavKey
