package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key for the account screen. */
@Serializable
data object Account : NavKey
