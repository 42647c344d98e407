/*
 * A single serializable navigation key, so it can be saved with navigation state.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
internal data object VideoCapture : NavKey
