package com.velbero.csj.data

/**
 * A location fix in decimal degrees, as a capture records it and the services receive it.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
