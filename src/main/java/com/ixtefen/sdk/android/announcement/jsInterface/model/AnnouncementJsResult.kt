package com.ixtefen.sdk.android.announcement.jsInterface.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.model.MSDKError

/**
 * A reply to the page; [error] is left out of the JSON when null.
 */
@Keep
internal open class AnnouncementJsResult(
    @SerializedName("error") val error: MSDKError? = null,
)
