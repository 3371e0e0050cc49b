package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal class AnnouncementExtraData {
    /**
     * A missing key keeps false, because Gson builds this through the no-arg constructor.
     */
    @SerializedName("disable_close")
    var disableClose: Boolean = false
}
