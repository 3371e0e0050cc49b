package com.ixtefen.sdk.android.announcement.jsInterface.model

import androidx.annotation.Keep
import com.ixtefen.sdk.android.model.MSDKError
import com.google.gson.annotations.SerializedName

/**
 * These are the JSON keys sent to the page. An error-only reply carries the defaults: id -1, empty
 * text and closeable.
 */
@Keep
internal class AnnouncementItem(
    @SerializedName("id") var id: Long = -1L,
    @SerializedName("display_time_start") var displayStartTimestamp: Long = 0L,
    @SerializedName("title") var title: String = "",
    @SerializedName("cover") var imageUrl: String = "",
    @SerializedName("content") var content: String = "",
    @SerializedName("closeable") var closeable: Boolean = true,
    error: MSDKError? = null,
) : AnnouncementJsResult(error)
