/*
 * Holds a payment order's identifier, amount in cents and expiry time.
 */
package com.velbero.csj.data

data class PaymentOrder(val id: String, val amountCents: Long, val expiresAt: Long)
