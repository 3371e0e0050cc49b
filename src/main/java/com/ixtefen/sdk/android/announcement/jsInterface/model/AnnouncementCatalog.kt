package com.ixtefen.sdk.android.announcement.jsInterface.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One line of a bar's catalog, sent to the page.
 */
@Keep
internal class AnnouncementCatalog(
    @SerializedName("id") val id: Long,
    @SerializedName("display_time_start") val displayStartTimestamp: Long,
    @SerializedName("catalog_title") val catalogTitle: String,
)
