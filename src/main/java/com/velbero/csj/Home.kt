package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key for the home page, the bottom of every back stack. */
@Serializable
data object Home : NavKey
