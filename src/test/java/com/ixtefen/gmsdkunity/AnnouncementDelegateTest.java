/*
 * Before each test, starts a local announcement server, points the SDK's common API host at it,
 * launches the game activity and clears the recorded messages. After each test, it stops the
 * server. The test first requests announcements without a session, then logs in, publishes two
 * announcements and requests again. It checks the exact sequence of messages the game receives and
 * the data in the final one. publishTwoAnnouncements is public and static so GameStart can fill
 * the same server in the same way.
 */
package com.ixtefen.gmsdkunity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtefen.android.vodka.VoiceTestBase;
import com.ixtefen.announcementserver.AnnouncementServer;
import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.sdk.android.http.ApiHostType;
import com.ixtefen.sdk.android.http.RetrofitFactory;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

/** The announcement bridge, answered by the announcement server stand-in, as the game receives it. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementDelegateTest {
  private AnnouncementServer server;

  @Before
  public void launch() throws Exception {
    server = AnnouncementServer.start();
    RetrofitFactory.INSTANCE.setHost(ApiHostType.COMMON, server.baseUrl());
    // The host is set before the launch, and the messages are cleared after it, so nothing the
    // launch sends is counted.
    Robolectric.buildActivity(GarenaGameMainActivity.class).setup();
    UnityPlayer.messages.clear();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Publishes two current announcements, 1 and 2, as the independent list. */
  public static void publishTwoAnnouncements(AnnouncementServer server) {
    // Times are epoch seconds. The display window opens 60 seconds ago and closes an hour from
    // now, so both items are current when the request runs.
    long now = System.currentTimeMillis() / 1000;
    // The template uses %d once and then %1$d, and both refer to the same argument:
    // String.format(item, 2) yields id 2, "Title 2", "Catalog 2" and content "<p>2</p>".
    String item = "{\"id\":%d,\"display_time_start\":" + (now - 60) + ",\"display_time_end\":" + (now + 3600)
        + ",\"payload\":{\"title\":\"Title %1$d\",\"catalog_title\":\"Catalog %1$d\",\"content\":\"<p>%1$d</p>\"}}";
    server.publish(1, "{\"navigation_bars\":[],\"announcements\":["
        + String.format(item, 1) + "," + String.format(item, 2) + "]}");
  }

  private static List<String> methods() {
    return UnityPlayer.messages.stream().map(message -> message[1]).collect(Collectors.toList());
  }

  private static JsonObject last() {
    // Parses the third field of the most recent message, which holds the JSON the game receives.
    return JsonParser.parseString(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1)[2]).getAsJsonObject();
  }

  @Test
  public void eachEventOfARequestReachesTheGame() {
    AnnouncementDelegate delegate = new AnnouncementDelegate();
    delegate.showAnnouncementList(1, "SG", "en", 1);
    // Without a session, the request ends at once with the NO_SESSION code and message, and no
    // dialog is shown.
    assertEquals(List.of("OnStartRequestAnnouncementsList", "OnAnnouncementRequestFinished"), methods());
    assertEquals(LoginError.NO_SESSION.getCode(), last().get("resultCode").getAsInt());
    assertEquals(LoginError.NO_SESSION.getMessage(), last().get("message").getAsString());

    new LoginDelegate().login(1);
    // The login result is posted to the main looper; idling runs it, and the clear leaves only the
    // second request's messages.
    shadowOf(Looper.getMainLooper()).idle();
    UnityPlayer.messages.clear();
    publishTwoAnnouncements(server);
    delegate.showAnnouncementList(1, "SG", "en", 1);
    // The dialog appears after the server answers on another thread, so the test waits for it.
    // Idling after the dismiss runs the close and finish callbacks.
    VoiceTestBase.await(() -> methods().contains("OnAnnouncementDialogShown"));
    ShadowDialog.getLatestDialog().dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("OnStartRequestAnnouncementsList", "OnAnnouncementDialogShown",
        "OnAnnouncementDialogClosed", "OnAnnouncementRequestFinished"), methods());
    assertEquals(0, last().get("resultCode").getAsInt());
    JsonArray announcements = last().getAsJsonObject("data").getAsJsonArray("announcements");
    assertEquals(2, announcements.size());
    // The list keeps the published order, so the second entry is announcement 2.
    assertEquals("Title 2", announcements.get(1).getAsJsonObject().getAsJsonObject("payload").get("title").getAsString());
  }
}
