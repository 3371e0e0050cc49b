/*
 * The page's reply listing navigation bars under navigation_bars; it never carries an error, since
 * the base is built without one.
 */
package com.ixtefen.sdk.android.announcement.jsInterface.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.announcement.model.AnnouncementNavigationBar

@Keep
internal class AnnouncementNavigationBarList(
    @SerializedName("navigation_bars") val navigationBars: List<AnnouncementNavigationBar>,
) : AnnouncementJsResult()
