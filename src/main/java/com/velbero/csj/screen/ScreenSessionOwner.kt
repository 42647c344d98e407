/*
 * Keeps at most one current recording session in a single shared slot.
 */
package com.velbero.csj.screen

internal object ScreenSessionOwner {
    var current: ScreenSession? = null
}
