/*
 * Carries account, channel, region, app key and an integer join result, with Gson reading and
 * writing each property under the snake_case key in its SerializedName annotation.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

data class VodkaJoinPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("join_result") val joinResult: Int,
)
