/*
 * Serializable navigation key carrying an id and an optional remoteOnly flag.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Detail(val id: String, val remoteOnly: Boolean = false) : NavKey
