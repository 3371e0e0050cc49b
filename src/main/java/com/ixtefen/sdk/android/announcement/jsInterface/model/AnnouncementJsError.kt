/*
 * Errors returned to the announcement page; INVALID_ID carries code 4001.
 */
package com.ixtefen.sdk.android.announcement.jsInterface.model

import com.ixtefen.sdk.android.model.MSDKError

internal object AnnouncementJsError {
    /** No announcement matches the id (or the bar) the page asked for. */
    val INVALID_ID = MSDKError(4001, "Invalid id")
}
