package com.ixtefen.android.vodka.model

/**
 * Average traffic of the current session, in bytes per second.
 */
data class TrafficStats(
    val avgSendBytesPerSecond: Long,
    val avgReceiveBytesPerSecond: Long,
)
