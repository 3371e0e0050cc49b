package com.ixtefen.sdk.android.announcement

import androidx.core.content.edit
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getCryptoSharedPreferences
import com.ixtefen.sdk.android.exts.getStorageNamePrefix
import com.ixtefen.sdk.android.exts.isSameDay
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal

internal object AnnouncementSkippedIdStorage {
    private const val KEY_SKIPPED_ID = "KEY_ANNOUNCEMENT_"

    /**
     * The name is recomputed on each access, but sharedPrefs below reads it only once, when the
     * object initialises.
     */
    private val SP_NAME: String
        get() = "${MSDK.getStorageNamePrefix("com.ixtefen.android.msdk")}.AnnouncementSkipCache"

    private val sharedPrefs = MSDK.application.getCryptoSharedPreferences(SP_NAME)

    // Key is bound to the announcement and the open id of the active session, if any
    private fun getKey(announcementId: String): String {
        val token = AccountManagerInternal.getActiveSession()?.token
        val openId = token?.openId ?: ""
        return "$KEY_SKIPPED_ID$announcementId$openId"
    }

    /**
     * Records the current time as the moment the user chose not to show [announcementId] again.
     */
    fun onSelectDoNotShowAgain(announcementId: String) {
        val key = getKey(announcementId)
        sharedPrefs.edit {
            // A timestamp is stored rather than a flag so the skip lapses once isSameDay no longer
            // holds.
            putLong(key, System.currentTimeMillis())
        }
    }

    /**
     * Checks if [announcementId] is in the same day as user told it to not show again.
     * An expired record is removed.
     */
    fun isSkippedInSameDay(announcementId: String): Boolean {
        val key = getKey(announcementId)
        // -1 marks "never recorded".
        val storedTime = sharedPrefs.getLong(key, -1L)
        Logger.i("Checking doNotShow for announcementId=$announcementId, storedTime=$storedTime")

        if (storedTime == -1L) {
            Logger.i("No skip record found for announcementId=$announcementId")
            return false
        }

        val skipShow = isSameDay(storedTime, System.currentTimeMillis())
        Logger.i("Is same day for announcementId=$announcementId: $skipShow")

        if (!skipShow) {
            Logger.i("Skip record expired, removing key for announcement $announcementId")
            // Once removed, a later check returns false through the missing-record path without
            // comparing days.
            sharedPrefs.edit { remove(key) }
        }
        return skipShow
    }
}
