package com.ixtefen.android.vodka.model

/**
 * A channel member's voice account; platform is "" when the server did not send one.
 */
data class VoiceAccountInfo(
    val accountId: String,
    val platform: String,
)
