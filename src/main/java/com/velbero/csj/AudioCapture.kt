package com.velbero.csj

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key for the audio capture screen. */
@Serializable
data object AudioCapture : NavKey
