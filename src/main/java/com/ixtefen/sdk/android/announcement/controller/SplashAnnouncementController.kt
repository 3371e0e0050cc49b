/*
 * Shows splash announcements under one synthetic navigation bar. When asked whether to skip, the
 * controller removes announcements that fail the default-bar filter or that
 * AnnouncementSkippedIdStorage marks as skipped on the same day. The skip check writes back to
 * data.announcements, so calling it changes the list that later readers of data see, and the
 * announcement that decides isWebDialogCancelable.
 */
package com.ixtefen.sdk.android.announcement.controller

import com.ixtefen.sdk.android.announcement.AnnouncementSkippedIdStorage
import com.ixtefen.sdk.android.announcement.model.AnnouncementEntity
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementNavigationBar
import com.ixtefen.sdk.android.log.Logger

internal class SplashAnnouncementController(
    data: AnnouncementListData
) : AnnouncementController(data) {

    init {
        // Any server navigation bars are replaced with the default bar.
        data.navigationBars = listOf(
            AnnouncementNavigationBar(DEFAULT_PRIORITY).apply {
                id = DEFAULT_NAV_BAR_ID
                name = "Splash Announcement"
            },
        )
    }

    override fun isWebDialogCancelable(): Boolean {
        // Only the first announcement decides, so calling this after shouldSkipThisAnnouncement
        // may read a different item.
        return data.announcements.firstOrNull()?.extraData?.disableClose != true
    }

    override fun shouldSkipThisAnnouncement(): Boolean {
        Logger.i("Checking whether to skip this announcement (version: ${data.version}), announcements length: ${data.announcements.size}")

        // && short-circuits, so the storage is checked only for items that pass the filter.
        // Example: three items, one fails the filter and one was skipped today, so one remains and
        // the method returns false.
        data.announcements = data.announcements.filter { announcementItem ->
            filterAnnouncementTimestamp(announcementItem) && shouldShowToday(announcementItem.id)
        }

        Logger.i("Filtered announcements length: ${data.announcements.size}")

        return data.announcements.isEmpty()
    }

    private fun filterAnnouncementTimestamp(announcementEntity: AnnouncementEntity): Boolean {
        val filter = announcementEntity.filter(navBarId = DEFAULT_NAV_BAR_ID)

        Logger.i("announcement(id:${announcementEntity.id}) filter result :${filter}")

        return filter
    }

    /**
     * @return true if this announcement has not been skipped today
     */
    private fun shouldShowToday(id: Long): Boolean {
        // The id is passed to the storage as a string.
        val shouldSkipToday = AnnouncementSkippedIdStorage.isSkippedInSameDay(id.toString())

        Logger.i("Should skip this announcement(id:${id}) : ${shouldSkipToday}")

        return shouldSkipToday.not()
    }

}
