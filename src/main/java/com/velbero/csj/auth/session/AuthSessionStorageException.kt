/*
 * Checked exception for session storage failures, optionally wrapping the underlying cause.
 */
package com.velbero.csj.auth.session

public class AuthSessionStorageException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
