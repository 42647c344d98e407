/*
 * Location lookup for a photo: idle, locating, then either a point with the time it was obtained
 * or unavailable.
 */
package com.velbero.csj.capture

import com.velbero.csj.data.GeoPoint

sealed interface PhotoLocationState {
    data object Idle : PhotoLocationState
    data object Locating : PhotoLocationState
    data class Located(val point: GeoPoint, val obtainedAt: Long) : PhotoLocationState
    data object Unavailable : PhotoLocationState
}
