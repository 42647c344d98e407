/*
 * Two flags for a location lookup: still searching, or failed.
 */
package com.velbero.csj.capture

internal data class VideoLocationReading(
    val searching: Boolean = false,
    val failed: Boolean = false,
)
