/*
 * Groups voice connection details for Gson: the account, channel, region and app key fields plus
 * an integer join result, then the voice server's address and port, a Long connect time and an
 * integer connect result.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaVoiceConnectPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("join_result") val joinResult: Int,
    @SerializedName("voice_server_ip") val voiceServerIp: String,
    @SerializedName("voice_server_port") val voiceServerPort: Int,
    @SerializedName("connect_time") val connectTime: Long,
    @SerializedName("connect_result") val connectResult: Int,
)
