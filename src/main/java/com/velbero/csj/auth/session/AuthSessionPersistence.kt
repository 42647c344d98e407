/*
 * Loads, saves or clears one stored session; load returns null when nothing is stored.
 */
package com.velbero.csj.auth.session

interface AuthSessionPersistence {
    fun load(): StoredAuthSession?

    fun save(session: StoredAuthSession)

    fun clear()
}
