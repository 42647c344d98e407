/*
 * Pairs a timestamp request with its stamped time and a cloud flag that defaults to false.
 */
package com.velbero.csj.data

data class RemoteEvidence(
    val request: TimestampRequest,
    val timestampAt: Long,
    val screenCloudAvailable: Boolean = false,
)
