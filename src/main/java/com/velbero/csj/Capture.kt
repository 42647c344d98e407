package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Navigation key for the capture screen. [resumeEvidenceId] is optional and defaults to null.
 */
@Serializable
data class Capture(val resumeEvidenceId: String? = null) : NavKey
