/*
 * Purposes an SMS code can serve: login, binding, account deletion.
 */
package com.velbero.csj.auth

enum class SmsScene {
    LOGIN,
    BIND,
    DELETE_ACCOUNT,
}
