package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * One LogEvent: the event type and that event's payload, already serialized to JSON.
 */
data class VodkaPayload(
    @SerializedName("event_type") val eventType: EventType,
    @SerializedName("payload") val payload: String?,
)
