package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The empty defaults apply when a key is absent. The bridge then returns an empty bar list and
 * INVALID_ID for every catalog.
 */
@Keep
internal open class AnnouncementList {
    @SerializedName("using_webview")
    var usingWebView: Boolean = false

    @SerializedName("navigation_bars")
    var navigationBars: List<AnnouncementNavigationBar> = emptyList()

    @SerializedName("announcements")
    var announcements: List<AnnouncementEntity> = emptyList()
}
