/*
 * Bundles a remote evidence record with raw token bytes and an optional screen application.
 */
package com.velbero.csj.data

data class TimestampReceipt(
    val record: RemoteEvidence,
    val token: ByteArray,
    val screen: ScreenApplication? = null,
)
