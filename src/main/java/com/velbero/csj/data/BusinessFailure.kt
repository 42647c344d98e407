/*
 * Exception type that carries only a message, with no cause.
 */
package com.velbero.csj.data

class BusinessFailure(message: String) : Exception(message)
