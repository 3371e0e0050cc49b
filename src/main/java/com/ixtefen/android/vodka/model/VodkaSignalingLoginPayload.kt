/*
 * Groups signaling login details for Gson: account, channel, region and app key, the signaling
 * server's address and port, a retry count, a Long login time, and a login result kept as a
 * String.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaSignalingLoginPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("signaling_server_ip") val signalingServerIp: String,
    @SerializedName("signaling_server_port") val signalingServerPort: Int,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("login_time") val loginTime: Long,
    @SerializedName("login_result") val loginResult: String,
)
