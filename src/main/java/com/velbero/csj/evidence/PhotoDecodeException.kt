/*
 * An exception with no message, thrown when a photo has no size or does not decode.
 */
package com.velbero.csj.evidence

internal class PhotoDecodeException : Exception()
