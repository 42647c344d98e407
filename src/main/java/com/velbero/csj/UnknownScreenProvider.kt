/*
 * Fallback entry provider for any navigation key that never returns and always throws an
 * IllegalStateException naming the key.
 */
package com.velbero.csj

import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey

object UnknownScreenProvider : (NavKey) -> NavEntry<NavKey> {
    override fun invoke(key: NavKey): NavEntry<NavKey> = error("Unknown screen $key")
}
