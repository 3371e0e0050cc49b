package com.ixtefen.sdk.android.announcement

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.announcement.model.AnnouncementList

/**
 * Every member has a no-op default, so implementers override only the events they need.
 */
internal interface AnnouncementListCallback {

    /**
     * Callback before [AnnouncementList] UI will show.
     */
    fun onDialogShown() {}

    /**
     * Callback before the [AnnouncementList] UI will dismiss.
     */
    fun onDialogClosed() {}

    /**
     * Returns false by default, so URL loading is overridden only when an implementer opts in.
     */
    fun shouldOverrideUrlLoading(url: String): Boolean {
        return false
    }

    fun onStartRequestAnnouncementList() {}

    fun onRequestCancelled() {

    }

    fun onResult(result: Result<AnnouncementList>) {}
}
