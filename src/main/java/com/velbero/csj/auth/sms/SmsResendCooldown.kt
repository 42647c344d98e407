/*
 * Tracks the earliest time another SMS may be sent, read from an injected millisecond clock.
 * extend pushes that time forward and remainingSeconds reports what is left; both are
 * synchronized.
 */
package com.velbero.csj.auth.sms

class SmsResendCooldown(private val nowMillis: () -> Long) {
    private var nextSendAtMillis = 0L

    // A fresh cooldown window that shares the same clock.
    internal fun independentWindow(): SmsResendCooldown = SmsResendCooldown(nowMillis)

    @Synchronized
    fun remainingSeconds(): Int {
        // A past deadline clamps to zero; for example, 1,500 ms left reports 2 seconds.
        val remainingMillis = (nextSendAtMillis - nowMillis()).coerceAtLeast(0L)
        // Round partial seconds up.
        return (remainingMillis / 1_000L + if (remainingMillis % 1_000L == 0L) 0 else 1)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    @Synchronized
    internal fun extend(seconds: Int) {
        if (seconds <= 0) return
        val now = nowMillis()
        // Saturates at Long.MAX_VALUE instead of overflowing. Because of maxOf, a shorter request
        // never shortens a running cooldown.
        val requestedUntil = if (now > Long.MAX_VALUE - seconds * 1_000L) {
            Long.MAX_VALUE
        } else {
            now + seconds * 1_000L
        }
        nextSendAtMillis = maxOf(nextSendAtMillis, requestedUntil)
    }
}
