/*
 * Exception carrying only a message, which callers can catch by type alone.
 */
package com.velbero.csj.data

class RetryableServiceFailure(message: String) : Exception(message)
