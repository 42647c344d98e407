/*
 * Exception with a required message and an optional cause.
 */
package com.velbero.csj.data

class LocalMaterialFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
