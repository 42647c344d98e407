/*
 * Lists the four payment states, from not started to paid.
 */
package com.velbero.csj.data

enum class PaymentStatus { NOT_STARTED, PENDING, CANCELLED, PAID }
