/*
 * Owns one SmsLoginController built from the shared AuthRuntime and an AuthClient, with its
 * coroutines tied to viewModelScope and its teardown tied to onCleared. The factory lets
 * ViewModelProvider create it.
 */
package com.velbero.csj.auth.sms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.velbero.csj.auth.AuthClient
import com.velbero.csj.auth.AuthRuntime

internal class SmsLoginViewModel(runtime: AuthRuntime, client: AuthClient) : ViewModel() {
    val controller = SmsLoginController(
        api = runtime.api,
        client = client,
        onAuthenticated = runtime::establishFromLogin,
        cooldown = runtime.cooldown,
        scope = viewModelScope,
        submissionCooldown = runtime.submissionCooldown,
    )

    /**
     * Hands teardown to the controller once the ViewModel is discarded.
     */
    override fun onCleared() = controller.close()

    companion object {
        fun factory(runtime: AuthRuntime, client: AuthClient): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Throws IllegalArgumentException when the requested class cannot take a
                    // SmsLoginViewModel, which is what makes the unchecked cast below hold.
                    require(modelClass.isAssignableFrom(SmsLoginViewModel::class.java))
                    @Suppress("UNCHECKED_CAST")
                    return SmsLoginViewModel(runtime, client) as T
                }
            }
    }
}
