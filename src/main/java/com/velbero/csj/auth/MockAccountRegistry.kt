/*
 * Storage contract for activating a phone's account and clearing the active one.
 */
package com.velbero.csj.auth

interface MockAccountRegistry {
    fun activate(phone: String): MockLoginResult.Authorized?

    fun clearActive(): Boolean
}
