/*
 * Maps a connection outcome to the integer sent as connect_result.
 */
package com.ixtefen.android.vodka.model

/**
 * Outcome of a voice (ICE) connection attempt, reported as connect_result.
 */
enum class VodkaConnectState(val value: Int) {
    CONNECTED(0),
    FAILED(1),
}
