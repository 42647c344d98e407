/*
 * A private exception with no message, usable only inside this file.
 */
package com.velbero.csj.evidence

private class PhotoDecodeException : Exception()
