package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal class AnnouncementListData : AnnouncementList() {
    /**
     * Width and height stay 0 when their keys are absent.
     */
    @SerializedName("webview_height")
    var webviewHeight: Int = 0

    @SerializedName("webview_width")
    var webviewWidth: Int = 0

    @SerializedName("version")
    var version: String = ""

    @SerializedName("template_url")
    var templateUrl: String = ""

    /**
     * Shallow copy: both lists and their entities are shared with the source, so changing an
     * entity's payload shows in both.
     */
    fun clone(): AnnouncementListData {
        return AnnouncementListData().apply {
            version = this@AnnouncementListData.version
            templateUrl = this@AnnouncementListData.templateUrl
            webviewWidth = this@AnnouncementListData.webviewWidth
            webviewHeight = this@AnnouncementListData.webviewHeight
            usingWebView = this@AnnouncementListData.usingWebView
            navigationBars = this@AnnouncementListData.navigationBars
            announcements = this@AnnouncementListData.announcements
        }
    }
}
