/*
 * Fetches an announcement list off the main thread and shows it on the main thread.
 * showAnnouncementList reads the session token and the version stored for the request, calls the
 * API on an IO coroutine and posts the outcome to the main looper. getListData chooses between the
 * stored and the fresh list. show builds the type's controller and opens the dialog, sending the
 * result when the dialog closes or is skipped.
 */
package com.ixtefen.sdk.android.announcement

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.announcement.api.AnnouncementApi
import com.ixtefen.sdk.android.announcement.controller.IndependentAnnouncementController
import com.ixtefen.sdk.android.announcement.controller.NavigableAnnouncementController
import com.ixtefen.sdk.android.announcement.controller.SplashAnnouncementController
import com.ixtefen.sdk.android.announcement.model.AnnouncementList
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import com.ixtefen.sdk.android.announcement.ui.AnnouncementWebDialog
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.api.LoginError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object AnnouncementManager {
    /**
     * SupervisorJob keeps one failed request from cancelling the others; the scope is never
     * cancelled here, so a request outlives its activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fetches the [announcementType] list for the active session (sending the version kept for
     * this request, whose data is reused when the server answers with that same version) and shows
     * it in an [AnnouncementWebDialog] unless the type's controller skips it. [callback] hears of
     * it on the main thread; a skipped list is a result without a dialog, an activity finished
     * before the list came a cancelled request.
     */
    fun showAnnouncementList(
        activity: Activity,
        serverId: Int,
        region: String,
        language: String?,
        announcementType: AnnouncementType,
        callback: AnnouncementListCallback,
    ) {
        // Sent before the token check, so a request without a session still sees the start event,
        // then a NO_SESSION failure on the calling thread.
        callback.onStartRequestAnnouncementList()
        val accessToken = AccountManagerInternal.getActiveSession()?.token?.accessToken
        if (accessToken == null) {
            callback.onResult(Result.Failure(LoginError.NO_SESSION))
            return
        }
        // A null language is looked up as an empty one while the API still gets null; with no
        // stored version, an empty version is sent.
        val version = AnnouncementListStorage.getVersion(accessToken, serverId, region, language ?: "", announcementType) ?: ""
        scope.launch {
            val result = AnnouncementApi.getNavigationAnnouncementList(accessToken, serverId, region, language, version, announcementType)
            Handler(Looper.getMainLooper()).post {
                when {
                    // Failure is checked first, so a failed request on a finished activity reports
                    // its error rather than a cancellation; only a successful result is unwrapped.
                    result is Result.Failure -> callback.onResult(Result.Failure(result.error))
                    activity.isFinishing || activity.isDestroyed -> callback.onRequestCancelled()
                    else -> show(activity, getListData(result.unwrap(), version, announcementType), announcementType, callback)
                }
            }
        }
    }

    private fun getListData(fetched: AnnouncementListData, version: String, type: AnnouncementType): AnnouncementListData {
        val kept = AnnouncementListStorage.getAnnouncementListData(version, type)
        // The stored list is reused only when the server returns the version that was sent and a
        // list is stored under it. Otherwise the fresh list is stored under its own version, and a
        // clone of it is returned instead of the stored object.
        if (fetched.version == version && kept != null) {
            return kept
        }
        AnnouncementListStorage.setAnnouncementListData(fetched.version, fetched, type)
        return fetched.clone()
    }

    private fun show(activity: Activity, data: AnnouncementListData, type: AnnouncementType, callback: AnnouncementListCallback) {
        val controller = when (type) {
            AnnouncementType.NAVIGABLE -> NavigableAnnouncementController(data)
            AnnouncementType.INDEPENDENT -> IndependentAnnouncementController(data)
            AnnouncementType.SPLASH -> SplashAnnouncementController(data)
        }
        if (controller.shouldSkipThisAnnouncement()) {
            callback.onResult(Result.Success<AnnouncementList>(data))
            return
        }
        AnnouncementWebDialog(activity, data, type, controller).apply {
            setUrlLoaderDelegate { _, url -> callback.shouldOverrideUrlLoading(url) }
            // The result waits for dismissal and follows onDialogClosed; a skipped announcement
            // gets the result alone, with no shown or closed event.
            setOnDismissListener {
                callback.onDialogClosed()
                callback.onResult(Result.Success<AnnouncementList>(data))
            }
            callback.onDialogShown()
            show()
        }
    }
}
