/*
 * Every property has a default (priority 0, id 0, empty name), so a no-argument constructor exists
 * for deserialization.
 */
package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * A tab of the announcement page; announcements name it by [id]. Higher [priority] comes first.
 */
@Keep
internal class AnnouncementNavigationBar(
    @SerializedName("priority") val priority: Int = 0,
) {
    @SerializedName("id")
    var id: Long = 0L

    @SerializedName("name")
    var name: String = ""
}
