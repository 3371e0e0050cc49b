/*
 * Launches the game activity first, because the KTDAPI getters, ToUnity and the SDK delegates all
 * read the activity through shared statics. The test then calls the bridges in the order the game
 * would: native calls, login, announcements and voice. Each server is started and its address
 * installed before the first request that needs it, and stopped in a finally block. Results arrive
 * asynchronously as UnityPlayer.messages entries, so the test waits for a named method rather than
 * reading the list at once. At the end it prints the whole list in arrival order.
 */
package com.ixtefen.game;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtefen.android.vodka.VodkaUnity;
import com.ixtefen.android.vodka.VoiceTestBase;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.announcementserver.AnnouncementServer;
import com.ixtefen.gmsdkunity.AnnouncementDelegate;
import com.ixtefen.gmsdkunity.AnnouncementDelegateTest;
import com.ixtefen.gmsdkunity.LoginDelegate;
import com.ixtefen.sdk.android.http.ApiHostType;
import com.ixtefen.sdk.android.http.RetrofitFactory;
import com.ixtefen.voiceserver.VoiceServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The program's start under Robolectric (README): launches the game activity through the
 * manifest's launcher intent, then plays the Unity side's part, including announcements from the
 * announcement server stand-in and a short voice session against the voice server stand-in, and
 * prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

  /**
   * Polls through VoiceTestBase.await until any recorded message names the method. It neither
   * consumes nor orders messages, so an earlier message with the same method name would satisfy it
   * at once.
   */
  private static void awaitGame(String method) {
    VoiceTestBase.await(() -> UnityPlayer.messages.stream().anyMatch(message -> message[1].equals(method)));
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    GarenaGameMainActivity activity = Robolectric.buildActivity(GarenaGameMainActivity.class, launch).setup().get();
    System.out.println("launched " + activity.getComponentName().flattenToShortString());

    System.out.println("_HelloWorld -> " + KTDAPI._HelloWorld("Unity"));
    System.out.println("_IsPackageInstalled(self) -> " + KTDAPI._IsPackageInstalled(app.getPackageName()));
    System.out.println("_GetTotalMem -> " + KTDAPI._GetTotalMem());
    System.out.println("_OpenPlayStore -> " + KTDAPI._OpenPlayStore(app.getPackageName()));
    GarenaGameMainActivity.ToUnity("GameHandler", "OnNativeReady", "{}");

    LoginDelegate login = new LoginDelegate();
    System.out.println("getLoginRecord -> " + login.getLoginRecord());
    // The platforms result is not read here; it only adds its message to the list that is printed
    // at the end.
    login.getAvailableLoginPlatforms();
    login.login("{\"platform\":1}");
    // The login result is posted to the main looper; idling runs it, so the second getLoginRecord
    // sees the new session.
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    System.out.println("getLoginRecord -> " + login.getLoginRecord());
    // Two announcements from the announcement server stand-in, on this machine, shown and closed.
    AnnouncementServer announcements = AnnouncementServer.start();
    try {
      // The common API host must point at the local server before the delegate sends its request,
      // and the login above supplies the session the request needs.
      RetrofitFactory.INSTANCE.setHost(ApiHostType.COMMON, announcements.baseUrl());
      AnnouncementDelegateTest.publishTwoAnnouncements(announcements);
      new AnnouncementDelegate().showAnnouncementList(1, "SG", "en", 1);
      awaitGame("OnAnnouncementDialogShown");
      // The request only finishes after the dialog closes, so the test dismisses it before waiting
      // for OnAnnouncementRequestFinished.
      ShadowDialog.getLatestDialog().dismiss();
      awaitGame("OnAnnouncementRequestFinished");
    } finally {
      announcements.stop();
    }
    // A short voice session against the voice server stand-in, on this machine.
    VoiceServer voice = VoiceServer.start("game-key", "game-secret", Map.of());
    try {
      VodkaConfig config = new VodkaConfig.Builder().setHttpServer(voice.httpUrl())
          .setAppKey("game-key").setAppSecret("game-secret").build();
      // Configure must report OnConfigResult before JoinChannel is called, which is why each step
      // waits for its own callback.
      VodkaUnity.Configure("game-key", "game", "player-1", config);
      awaitGame("OnConfigResult");
      VodkaUnity.JoinChannel("lobby");
      awaitGame("OnJoinResult");
      // A second member joins from another phone.
      VoiceTestBase.Phone other = VoiceTestBase.Phone.join(app, config, "player-2", "lobby");
      awaitGame("OnMemberChange");
      // The member ids come back separated by newlines, and they are joined with commas to print
      // on one line.
      System.out.println("GetCurrentMemberIds -> " + VodkaUnity.GetCurrentMemberIds().replace('\n', ','));
      VodkaUnity.LeaveChannel();
      awaitGame("OnLeaveChannel");
      // The other member leaves only after the game has left, and before the server stops.
      other.sdk.leaveRoom();
    } finally {
      voice.stop();
    }

    for (String[] message : UnityPlayer.messages) {
      System.out.println("game receives " + message[0] + "." + message[1] + "(" + message[2] + ")");
    }
  }
}
