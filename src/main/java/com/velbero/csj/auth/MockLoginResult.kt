/*
 * Outcomes of a login attempt: Authorized carries the account and whether it was newly created,
 * and each other case names one reason for refusal.
 */
package com.velbero.csj.auth

sealed interface MockLoginResult {
    data class Authorized(
        val account: MockAccount,
        val created: Boolean,
    ) : MockLoginResult

    data object InvalidPhone : MockLoginResult
    data object ConsentRequired : MockLoginResult
    data object CodeRequired : MockLoginResult
    data object InvalidCode : MockLoginResult
    data object ExpiredCode : MockLoginResult
    data object IncorrectCode : MockLoginResult
    data object AttemptsExceeded : MockLoginResult
    data object StorageUnavailable : MockLoginResult
}
