/*
 * The local test account that mock sign-in activates: its random account id.
 */
package com.velbero.csj.auth

data class MockAccount(val accountId: String)
