package com.ixtefen.sdk.android.announcement.jsInterface

import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.announcement.AnnouncementSkippedIdStorage
import com.ixtefen.sdk.android.announcement.jsInterface.model.AnnouncementCatalog
import com.ixtefen.sdk.android.announcement.jsInterface.model.AnnouncementCatalogList
import com.ixtefen.sdk.android.announcement.jsInterface.model.AnnouncementItem
import com.ixtefen.sdk.android.announcement.jsInterface.model.AnnouncementJsError
import com.ixtefen.sdk.android.announcement.jsInterface.model.AnnouncementNavigationBarList
import com.ixtefen.sdk.android.announcement.model.AnnouncementEntity
import com.ixtefen.sdk.android.announcement.model.AnnouncementList
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import com.ixtefen.sdk.android.jsInterface.JsCallback
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * Every query replies through JsCallback with the caller's messageId, so each reply is paired with
 * its request.
 */
internal class AnnouncementJsInterface(
    private val webView: InternalWebView,
    private val list: AnnouncementList,
    private val announcementType: AnnouncementType,
) : JsInterface {

    override val name = "msdkAnnouncement"

    @JavascriptInterface
    fun getNavigationBarList(messageId: String, callbackFunctionName: String) {
        // Highest priority first. Ties keep their list order because sortedByDescending is stable.
        val navigationBarList = list.navigationBars
            .sortedByDescending { it.priority }
            .let { AnnouncementNavigationBarList(it) }

        JsCallback(webView, callbackFunctionName, messageId).onResult(navigationBarList)
    }

    @JavascriptInterface
    fun getCatalogList(messageId: String, navigationBarId: Long, callbackFunctionName: String) {
        // Keeps announcements on this bar that are inside their display window now. NAVIGABLE also
        // drops those with an empty catalog title. No match, including an unknown bar id, yields
        // INVALID_ID rather than an empty list.
        val announcementCatalogList = list.announcements
            .filter {
                if (announcementType == AnnouncementType.NAVIGABLE) {
                    it.filter(navigationBarId) && it.payload.catalogTitle.isNotEmpty()
                } else {
                    it.filter(navigationBarId)
                }
            }
            .takeIf(List<AnnouncementEntity>::isNotEmpty)
            ?.asSequence()
            ?.let {
                if (announcementType == AnnouncementType.NAVIGABLE) {
                    it.filter { item -> item.payload.catalogTitle.isNotEmpty() }
                } else {
                    it
                }
            }
            ?.sortedByDescending { it.priority }
            ?.map { AnnouncementCatalog(it.id, it.displayStartTimeInSeconds, it.payload.catalogTitle) }
            ?.toList()
            ?.let { AnnouncementCatalogList(it) }
            ?: AnnouncementCatalogList(error = AnnouncementJsError.INVALID_ID)

        JsCallback(webView, callbackFunctionName, messageId).onResult(announcementCatalogList)
    }

    @JavascriptInterface
    fun getAnnouncement(messageId: String, announcementId: Long, callbackFunctionName: String) {
        // Looks up by id alone, ignoring the bar and the display window. An unknown id yields
        // INVALID_ID.
        val announcementItem = list.announcements.firstOrNull {
            it.id == announcementId
        }?.let {
            // Closeable unless extraData exists with disableClose set, so a missing extraData
            // means closeable.
            AnnouncementItem(
                it.id,
                it.displayStartTimeInSeconds,
                it.payload.title,
                it.payload.imageUrl,
                it.payload.content,
                it.extraData?.disableClose != true,
            )
        } ?: AnnouncementItem(error = AnnouncementJsError.INVALID_ID)

        JsCallback(webView, callbackFunctionName, messageId).onResult(announcementItem)
    }

    @JavascriptInterface
    fun doNotShowAgain(messageId: String, announcementId: Long, callbackFunctionName: String) {
        // Stored as the decimal string of the id, for example 42 becomes "42".
        AnnouncementSkippedIdStorage.onSelectDoNotShowAgain(announcementId.toString())
    }

    internal companion object {
        const val URL_PARAM_OPEN_ID = "open_id"
    }
}
