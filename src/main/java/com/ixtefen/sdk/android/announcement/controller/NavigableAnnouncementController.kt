/*
 * Keeps only the navigation bars that have at least one matching announcement, and skips the type
 * when none are left.
 */
package com.ixtefen.sdk.android.announcement.controller

import com.ixtefen.sdk.android.announcement.model.AnnouncementListData

internal class NavigableAnnouncementController(
    data: AnnouncementListData
) : AnnouncementController(data) {

    init {
        // This rewrites the shared data object, so code that reads navigationBars later sees only
        // the pruned bars.
        data.navigationBars = data.navigationBars.filter { navBar ->
            data.announcements.any { announcement ->
                announcement.filter(navBarId = navBar.id)
            }
        }
    }

    override fun shouldSkipThisAnnouncement(): Boolean {
        // Also true when there are no announcements, because then the filter leaves no bar.
        return data.navigationBars.isEmpty()
    }
}
