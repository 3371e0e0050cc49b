/*
 * Each field defaults to an empty string and the class has a no-argument constructor, so Gson
 * leaves absent JSON keys as empty strings rather than null.
 */
package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * What an announcement shows: its title in the catalog and on its own page, cover and content.
 */
@Keep
internal class AnnouncementPayload {
    @SerializedName("catalog_title")
    var catalogTitle: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    @SerializedName("content")
    var content: String = ""
}
