/*
 * Exception carrying only a message, a type distinct from RetryableServiceFailure.
 */
package com.velbero.csj.data

class UnknownTimestampResult(message: String) : Exception(message)
