/*
 * Shows independent announcements under one synthetic navigation bar. The controller lets the
 * first announcement block closing, and skips the type when no announcement passes the filter for
 * that bar.
 */
package com.ixtefen.sdk.android.announcement.controller

import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementNavigationBar

internal class IndependentAnnouncementController(
    data: AnnouncementListData
) : AnnouncementController(data) {

    /**
     * Any navigation bars from the server are replaced, so only the default bar id is used later.
     */
    init {
        data.navigationBars = listOf(
            AnnouncementNavigationBar(DEFAULT_PRIORITY).apply {
                id = DEFAULT_NAV_BAR_ID
                name = "Independent Announcement"
            },
        )
    }

    override fun isWebDialogCancelable(): Boolean {
        // Only the first announcement decides. If extraData or disableClose is missing, the dialog
        // stays cancelable.
        return data.announcements.firstOrNull()?.extraData?.disableClose != true
    }

    override fun shouldSkipThisAnnouncement(): Boolean {
        // all returns true for an empty list, so an empty announcement list is skipped too.
        return data.announcements.all { it.filter(navBarId = DEFAULT_NAV_BAR_ID).not() }
    }
}
