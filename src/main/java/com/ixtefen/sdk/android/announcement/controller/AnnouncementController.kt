/*
 * Sealed base class for announcement controllers. Each subclass wraps one AnnouncementListData,
 * may rewrite its lists in init, and decides whether the whole announcement type is skipped.
 */
package com.ixtefen.sdk.android.announcement.controller

import com.ixtefen.sdk.android.announcement.model.AnnouncementListData

internal sealed class AnnouncementController(protected val data: AnnouncementListData) {

    /**
     * Cancelable unless a subclass overrides this.
     */
    open fun isWebDialogCancelable(): Boolean = true

    /**
     * true -> skip this announcement type data
     */
    abstract fun shouldSkipThisAnnouncement(): Boolean

    companion object {
        /**
         * Id and priority of the single synthetic navigation bar that the independent and splash
         * controllers create.
         */
        const val DEFAULT_NAV_BAR_ID = 0L
        const val DEFAULT_PRIORITY = 0
    }
}
