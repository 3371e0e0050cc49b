package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

@Keep
internal open class AnnouncementEntity(
    @SerializedName("id") val id: Long,
    @SerializedName("navigation_bar_id") val navigationBarId: Long,
    @SerializedName("priority") val priority: Int,
    @SerializedName("display_time_start") val displayStartTimeInSeconds: Long,
    @SerializedName("display_time_end") val displayEndTimeInSeconds: Long,
    @SerializedName("payload") var payload: AnnouncementPayload = AnnouncementPayload(),
) {
    /**
     * Stays null when the key is absent, which the JS bridge treats as closeable.
     */
    @SerializedName("extra_data")
    internal var extraData: AnnouncementExtraData? = null

    // True when the announcement belongs to the given bar and is inside its display window now
    fun filter(navBarId: Long): Boolean {
        // Both bounds are inclusive, in whole seconds of device wall-clock time. With start 100
        // and end 200 it matches at 100 and 200 but not at 201.
        return this.navigationBarId == navBarId &&
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).let { current ->
                current <= displayEndTimeInSeconds &&
                    displayStartTimeInSeconds <= current
            }
    }
}
