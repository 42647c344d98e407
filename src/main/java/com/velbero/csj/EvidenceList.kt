/*
 * Serializable navigation key whose only state is a remoteOnly flag, false by default.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class EvidenceList(val remoteOnly: Boolean = false) : NavKey
