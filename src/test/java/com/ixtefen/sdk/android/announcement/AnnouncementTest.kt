/*
 * Drives AnnouncementManager.showAnnouncementList under Robolectric against an in-process
 * AnnouncementServer, checking which announcements and navigation bars reach the page for each
 * announcement type. Each test publishes a list with publish(). It then calls show(), which starts
 * the request and pumps the main looper until the dialog appears or a result arrives. Next it
 * calls the page's msdkAnnouncement interface through page() or catalog() and parses the answer
 * the web view was asked to evaluate. Callback events collect in events, which show() clears, and
 * the server records each list request's query in server.requests. The dialog helpers read the
 * latest dialog, so they only mean something between a show() that reports shown and the close()
 * that dismisses it.
 */
package com.ixtefen.sdk.android.announcement

import android.app.Activity
import android.content.SharedPreferences
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtefen.announcementserver.AnnouncementServer
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.announcement.jsInterface.AnnouncementJsInterface
import com.ixtefen.sdk.android.announcement.model.AnnouncementList
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import com.ixtefen.sdk.android.announcement.model.AnnouncementType.INDEPENDENT
import com.ixtefen.sdk.android.announcement.model.AnnouncementType.NAVIGABLE
import com.ixtefen.sdk.android.announcement.model.AnnouncementType.SPLASH
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.webview.InternalWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Job S3: AnnouncementManager against the announcement server stand-in, and the page's calls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AnnouncementTest {
    /**
     * A new server on its own ephemeral port starts for each test instance, so published versions
     * restart at 1 in every test; tearDown stops it.
     */
    private val server = AnnouncementServer.start()
    private lateinit var activity: Activity
    private val events = mutableListOf<String>()
    /**
     * Seconds since the epoch, the unit of display_time_start and display_time_end. item() offsets
     * from this, so its defaults of -60 and 3600 make an announcement current: it started a minute
     * ago and ends in an hour.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        // Must come before any request so the SDK's COMMON host calls reach this server.
        RetrofitFactory.setHost(ApiHostType.COMMON, server.baseUrl())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // login only posts its work to the main looper, so the idle below runs it and opens a
        // session before the tests read getLastLoginRecord.
        AccountManager(activity).login(1) { _, _ -> }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds one announcement as JSON. from and to are seconds relative to now: from = -7200, to =
     * -3600 gives a window that closed an hour ago, and from = 3600, to = 7200 one that opens in
     * an hour. closable = false writes disable_close as true.
     */
    private fun item(id: Long, bar: Long = 0, priority: Int = 0, from: Long = -60, to: Long = 3600, closable: Boolean = true) =
        """{"id":$id,"navigation_bar_id":$bar,"priority":$priority,"display_time_start":${now + from},
        "display_time_end":${now + to},"extra_data":{"disable_close":${!closable}},
        "payload":{"title":"Title $id","catalog_title":"Catalog $id","content":"<p>$id</p>","image_url":""}}"""

    /**
     * more is spliced straight after the opening brace, so it must end with a comma, as the
     * webview size fields in the first test do. Each call replaces the type's list under a new
     * version.
     */
    private fun publish(type: AnnouncementType, vararg items: String, bars: String = "", more: String = "") =
        server.publish(type.value, """{$more "navigation_bars":[$bars],"announcements":[${items.joinToString()}]}""")

    /** Calls the SDK and runs the main looper until the dialog shows or a result comes. */
    private fun show(type: AnnouncementType, region: String = "SG"): List<String> {
        events.clear()
        AnnouncementManager.showAnnouncementList(activity, 1, region, "en", type, object : AnnouncementListCallback {
            override fun onStartRequestAnnouncementList() { events += "start" }
            override fun onDialogShown() { events += "shown" }
            override fun onDialogClosed() { events += "closed" }
            override fun onResult(result: Result<AnnouncementList>) { events += "result ${result.errorInfo?.code ?: "ok"}" }
        })
        // Polls for up to 10 seconds. idle() runs what was posted to the main looper, and the
        // short sleep gives the server's answer time to arrive between passes. On timeout the
        // events so far are returned and the caller's assertion fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (events.none { it == "shown" || it.startsWith("result") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Returns a copy, so later callbacks don't change what the caller asserts on.
        return events.toList()
    }

    /**
     * Relies on the dialog's content view holding a container whose first child is the
     * InternalWebView; a change in that layout breaks every page() call.
     */
    private fun webView() = (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!
        .getChildAt(0) as ViewGroup).getChildAt(0) as InternalWebView

    /** Makes one call of the page and reads back the answer the web view is asked to evaluate. */
    private fun page(call: AnnouncementJsInterface.() -> Unit): JsonObject {
        (shadowOf(webView()).getJavascriptInterface("msdkAnnouncement") as AnnouncementJsInterface).call()
        // The answer is evaluated through the main looper, so the looper is idled before the
        // script is read.
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(webView()).lastEvaluatedJavascript
        // Every call passes message id "7" and callback "cb", so the script starts with the 8
        // characters cb("7", and ends with ). The JSON is what lies between.
        assertEquals("cb(\"7\", ", script.take(8))
        return JsonParser.parseString(script.drop(8).dropLast(1)).asJsonObject
    }

    /**
     * Gives either the error code as an Int (4001 for an unknown bar or id here) or the catalog
     * ids in the order the page receives them, so callers compare against both kinds.
     */
    private fun catalog(bar: Long) = page { getCatalogList("7", bar, "cb") }.let { answer ->
        answer["error"]?.asJsonObject?.get("code")?.asInt ?: answer["catalogs"].asJsonArray.map { it.asJsonObject["id"].asLong }
    }

    /**
     * The last two events are expected to be closed followed by the result.
     */
    private fun close(): List<String> {
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        return events.takeLast(2)
    }

    @Test
    fun navigableListShowsBarsWithCurrentAnnouncementsAndAnswersThePage() {
        // Bar 1 holds current announcements 1 (priority 1) and 2 (priority 3), plus 5, which opens
        // in an hour. Bar 2 holds 3. Bar 3 holds only 4, which ended an hour ago.
        publish(
            NAVIGABLE, item(1, bar = 1, priority = 1), item(2, bar = 1, priority = 3), item(3, bar = 2),
            item(4, bar = 3, from = -7200, to = -3600), item(5, bar = 1, from = 3600, to = 7200),
            bars = """{"id":1,"name":"News","priority":1},{"id":2,"name":"Events","priority":5},{"id":3,"name":"Over","priority":9}""",
            more = """"webview_width":200,"webview_height":300,""",
        )
        assertEquals(listOf("start", "shown"), show(NAVIGABLE))
        val openId = AccountManager.getLastLoginRecord().openId
        // The page URL is the template_url the server added on publish, with the signed-in open id
        // appended.
        assertEquals(server.baseUrl() + "announcement/template.html?open_id=$openId", shadowOf(webView()).lastLoadedUrl)
        // The server's sizes are dp: 200 x 300 at density 2.
        (webView().layoutParams as FrameLayout.LayoutParams).let { assertEquals(listOf(400, 600), listOf(it.width, it.height)) }

        val bars = page { getNavigationBarList("7", "cb") }["navigation_bars"].asJsonArray
        // Bars come highest priority first: Events (5), then News (1). Over is dropped, since none
        // of its announcements is current.
        assertEquals(listOf("Events", "News"), bars.map { it.asJsonObject["name"].asString })
        // Announcement 2 (priority 3) comes before 1 (priority 1), and 5 stays out until its
        // window opens.
        assertEquals(listOf(2L, 1L), catalog(1))
        assertEquals(4001, catalog(9))
        val announcement = page { getAnnouncement("7", 3, "cb") }
        // closeable is true because item() defaults closable to true; asString reads the boolean
        // as the text true.
        assertEquals(listOf("Title 3", "<p>3</p>", "true"), listOf("title", "content", "closeable").map { announcement[it].asString })
        assertEquals(4001, page { getAnnouncement("7", 42, "cb") }["error"].asJsonObject["code"].asInt)
        assertEquals(listOf("closed", "result ok"), close())
    }

    @Test
    fun independentListKeepsCurrentAnnouncementsUnderOneBar() {
        // Announcement 1 cannot be closed, 2 outranks it, and 3 opens in an hour.
        publish(INDEPENDENT, item(1, priority = 1, closable = false), item(2, priority = 2), item(3, from = 3600, to = 7200))
        assertEquals(listOf("start", "shown"), show(INDEPENDENT))
        // With a non-closable announcement in the list, the dialog is expected not to be
        // cancelable.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        // Independent lists are read under bar 0, with 2 (priority 2) before 1; 3 is not yet
        // current.
        assertEquals(listOf(2L, 1L), catalog(0))
        close()

        publish(INDEPENDENT, item(1, from = -7200, to = -3600))
        // Once nothing is current, the call ends in a successful result without a dialog.
        assertEquals(listOf("start", "result ok"), show(INDEPENDENT))
    }

    @Test
    fun splashSkipsWhatThePageDismissedForTodayOnly() {
        // Announcement 1 (priority 2) should come before 2 (priority 1), and 3 has expired.
        publish(SPLASH, item(1, priority = 2), item(2, priority = 1), item(3, from = -7200, to = -3600))
        assertEquals(listOf("start", "shown"), show(SPLASH))
        assertEquals(listOf(1L, 2L), catalog(0))
        (shadowOf(webView()).getJavascriptInterface("msdkAnnouncement") as AnnouncementJsInterface).doNotShowAgain("7", 1, "cb")
        close()

        assertEquals(listOf("start", "shown"), show(SPLASH))
        // After the page dismissed 1, only 2 is left for the next show.
        assertEquals(listOf(2L), catalog(0))
        (shadowOf(webView()).getJavascriptInterface("msdkAnnouncement") as AnnouncementJsInterface).doNotShowAgain("7", 2, "cb")
        close()
        // With both dismissed there is nothing to show, so the result comes without a dialog.
        assertEquals(listOf("start", "result ok"), show(SPLASH))

        // A record from yesterday has expired: announcement 2 shows again.
        val prefs = AnnouncementSkippedIdStorage::class.java.getDeclaredField("sharedPrefs")
            .apply { isAccessible = true }.get(AnnouncementSkippedIdStorage) as SharedPreferences
        val openId = AccountManager.getLastLoginRecord().openId
        // The skip record is reached through the private sharedPrefs field of the
        // AnnouncementSkippedIdStorage object. Its key is KEY_ANNOUNCEMENT_ plus the announcement
        // id plus the open id. The value is set to 86,400,000 ms (24 hours) before now, and
        // commit() writes it at once so the next show() sees it.
        prefs.edit().putLong("KEY_ANNOUNCEMENT_2$openId", System.currentTimeMillis() - 86_400_000).commit()
        assertEquals(listOf("start", "shown"), show(SPLASH))
        assertEquals(listOf(2L), catalog(0))
        close()
    }

    @Test
    fun versionIsReusedAndServerErrorsReachTheCallback() {
        // One publish on this test's server gives the list version 1, which the client sends back
        // on its second request.
        publish(NAVIGABLE, item(1, bar = 1), bars = """{"id":1,"name":"News","priority":1}""")
        show(NAVIGABLE)
        close()
        assertEquals(listOf("start", "shown"), show(NAVIGABLE))
        // The second answer carried only the version; the list kept from the first one is shown.
        assertEquals(listOf("", "1"), server.requests.map { it["version"] })
        assertEquals(listOf(1L), catalog(1))
        close()

        // An empty region is expected to end in INVALID_PARAMETERS's code with no dialog shown.
        assertEquals(listOf("start", "result ${CommonError.INVALID_PARAMETERS.code}"), show(NAVIGABLE, region = ""))
    }
}
