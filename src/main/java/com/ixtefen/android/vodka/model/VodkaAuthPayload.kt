package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * Event body of a MajorLogin (VodkaAuth).
 */
data class VodkaAuthPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("os_version") val osVersion: String?,
    @SerializedName("device_model") val deviceModel: String?,
    @SerializedName("auth_url") val authUrl: String,
    @SerializedName("auth_time") val authTime: Long,
    @SerializedName("auth_result") val authResult: String,
    @SerializedName("cpu_arch") val cpuArch: String?,
    @SerializedName("cpu_cores") val cpuCores: Int,
)
