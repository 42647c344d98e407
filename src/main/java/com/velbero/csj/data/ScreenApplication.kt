/*
 * Holds a screen application's business id, quantity, optional file name and a legacy flag.
 */
package com.velbero.csj.data

data class ScreenApplication(
    val businessId: String,
    val confirmQuantity: Int,
    val fileName: String?,
    val legacyConfirmed: Boolean = false,
)
