/*
 * The page's catalog reply: a list of catalog lines, empty by default, and an optional error
 * passed on to AnnouncementJsResult.
 */
package com.ixtefen.sdk.android.announcement.jsInterface.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.model.MSDKError

@Keep
internal class AnnouncementCatalogList(
    @SerializedName("catalogs") val catalogs: List<AnnouncementCatalog> = emptyList(),
    error: MSDKError? = null,
) : AnnouncementJsResult(error)
