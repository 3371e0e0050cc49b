package com.ixtefen.sdk.android.announcement.model

import androidx.annotation.Keep

@Keep
internal enum class AnnouncementType(val value: Int) {
    NAVIGABLE(0),
    INDEPENDENT(1),
    SPLASH(2),
}
