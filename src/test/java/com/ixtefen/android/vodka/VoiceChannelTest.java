/*
 * Robolectric tests of configuring, joining, leaving, kicks and reconnection through VodkaUnity
 * against the test voice server. They check the exact JSON results the game receives through
 * UnityPlayer messages and the membership the server holds. serverValues gives every test here a
 * 100 ms TCP retry delay and a 40 ms initial capture mute for the COMPLEX environment.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** V1-V4, V12, V13 and the error paths they rest on. */
public class VoiceChannelTest extends VoiceTestBase {
  @Override
  protected Map<String, String> serverValues() {
    // Retry attempts come every 100 ms, and the COMPLEX_ value is the one
    // joinOverloadsAndCheckAndJoin looks for in GetAlgorithmInfo.
    return Map.of("TCP_RETRY_DELAY_MS", "100", "COMPLEX_AUDIO_INITIAL_CAPTURE_MUTE_MS", "40");
  }

  @Test
  public void configureLogsInThroughTheServer() {
    VodkaUnity.Configure(KEY, "app", "alice", config(SECRET));
    assertEquals("{\"message\":\"Init successful\",\"resultCode\":0}", awaitMessage("OnConfigResult"));
    // The login's event goes to the server's LogEvent with the token it issued.
    await(() -> server.events.stream().anyMatch(event -> event.contains("VodkaAuth")));
  }

  @Test
  public void loginRefusedByTheServer() {
    VodkaUnity.Configure(KEY, "app", "alice", config("wrong-secret"));
    String result = awaitMessage("OnConfigResult");
    // A wrong secret gives resultCode 1002 with the server's 403 in the message; the result itself
    // is the assertion message, so a failure shows it.
    assertTrue(result, result.contains("\"resultCode\":1002") && result.contains("403"));
  }

  @Test
  public void joinOverloadsAndCheckAndJoin() {
    // A plain join lists only alice, and the default environment adds no initial capture mute.
    assertEquals("{\"resultCode\":0,\"message\":\"\",\"channelInfo\":{\"channelID\":\"lobby\"},"
        + "\"members\":[{\"memberID\":\"alice\"}]}", configureAndJoin("alice", "lobby"));
    assertFalse(VodkaUnity.GetAlgorithmInfo().contains("AUDIO_INITIAL_CAPTURE_MUTE_MS"));
    VodkaUnity.LeaveChannel();

    // Environment 1 is COMPLEX: the server's COMPLEX_AUDIO_ values apply to this channel.
    VodkaUnity.JoinChannel("arena", 1);
    assertTrue(awaitMessage("OnJoinResult").contains("\"resultCode\":0"));
    assertTrue(VodkaUnity.GetAlgorithmInfo().contains("AUDIO_INITIAL_CAPTURE_MUTE_MS=40ms"));
    VodkaUnity.LeaveChannel();

    // Without RECORD_AUDIO the permission is asked for and nothing is joined.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    VodkaUnity.CheckAndJoinChannel("lobby");
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
        List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    // Idling the main looper lets any pending join result arrive, so its absence is meaningful.
    shadowOf(Looper.getMainLooper()).idle();
    // An empty substring matches any message, so this asserts that no OnJoinResult was sent at
    // all.
    assertFalse(received("OnJoinResult", ""));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Once the permission is granted, the same call joins.
    VodkaUnity.CheckAndJoinChannel("lobby");
    assertTrue(awaitMessage("OnJoinResult").contains("\"resultCode\":0"));
  }

  @Test
  public void joinBeforeConfigureAndEmptyChannelAreRefused() {
    // With gameActivity cleared, both join forms fail with 1001 before anything else is checked.
    VodkaUnity.gameActivity = null;
    VodkaUnity.JoinChannel("lobby");
    assertEquals("{\"message\":\"Game activity is null, please call Configure first\",\"resultCode\":1001}",
        awaitMessage("OnJoinResult"));
    VodkaUnity.CheckAndJoinChannel("lobby");
    assertEquals("{\"message\":\"Game activity is null, please call Configure first\",\"resultCode\":1001}",
        awaitMessage("OnJoinResult"));

    VodkaUnity.Configure(KEY, "app", "alice", config(SECRET));
    awaitMessage("OnConfigResult");
    VodkaUnity.JoinChannel("");
    // An empty channel id is refused with 1002, even after a successful Configure.
    assertEquals("{\"message\":\"Room ID is empty.\",\"resultCode\":1002}", awaitMessage("OnJoinResult"));
  }

  @Test
  public void joinAnsweredWithoutSdpIsRetried() {
    // The server answers the first join without SDP; the join still succeeds, so the client sent
    // it again.
    server.answerJoinsWithoutSdp(1);
    assertTrue(configureAndJoin("alice", "lobby").contains("\"resultCode\":0"));
  }

  @Test
  public void fullChannelRefusesAndTheNextJoinWorks() throws Exception {
    // With capacity 1 and bob already inside, alice's join fails with 3002 and bob stays.
    server.setChannelCapacity(1);
    phone("bob", "lobby");
    assertEquals("{\"message\":\"Channel is full.\",\"resultCode\":3002}", configureAndJoin("alice", "lobby"));
    assertEquals(List.of("bob"), server.members("lobby"));

    // After a full channel refuses it, the client can still join another channel.
    VodkaUnity.JoinChannel("arena");
    assertTrue(awaitMessage("OnJoinResult").contains("\"resultCode\":0"));
  }

  @Test
  public void membersJoinSpeakAndLeave() throws Exception {
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    // eventType 0 is a join, and it carries the channel and bob's platform.
    assertEquals("{\"channelId\":\"lobby\",\"member\":{\"memberID\":\"bob\",\"platform\":\"ANDROID\"},\"eventType\":0}",
        awaitMessage("OnMemberChange"));
    // Member ids are separated by newlines; infos add a tab and the platform, which is empty for
    // alice.
    assertEquals("alice\nbob", VodkaUnity.GetCurrentMemberIds());
    assertEquals("alice\t\nbob\tANDROID", VodkaUnity.GetCurrentMemberInfos());

    speakFromFile(100);
    bob.sdk.micControl(true);
    // Speaking start (2) and stop (3) arrive with an empty channelId and no platform.
    assertEquals("{\"channelId\":\"\",\"member\":{\"memberID\":\"bob\"},\"eventType\":2}", awaitMessage("OnMemberChange"));
    assertEquals("{\"channelId\":\"\",\"member\":{\"memberID\":\"bob\"},\"eventType\":3}", awaitMessage("OnMemberChange"));

    bob.sdk.leaveRoom();
    // eventType 1 is a leave, and it carries the channel again.
    assertEquals("{\"channelId\":\"lobby\",\"member\":{\"memberID\":\"bob\"},\"eventType\":1}", awaitMessage("OnMemberChange"));
    assertEquals("alice", VodkaUnity.GetCurrentMemberIds());
  }

  @Test
  public void leaveChannelEndsTheSession() throws Exception {
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    awaitMessage("OnMemberChange");
    VodkaUnity.LeaveChannel();
    // OnLeaveChannel carries the channel id as a JSON string.
    assertEquals("\"lobby\"", awaitMessage("OnLeaveChannel"));
    assertEquals("", VodkaUnity.GetCurrentMemberIds());
    bob.await("LEAVE alice");
    assertEquals(List.of("bob"), server.members("lobby"));
  }

  @Test
  public void kickEndsTheSessionAndCleansUp() throws Exception {
    configureAndJoin("alice", "lobby");
    Phone bob = phone("bob", "lobby");
    awaitMessage("OnMemberChange");
    VodkaUnity.MicControl(true);
    // The mic is on and then paused before the kick, so that resuming can be checked afterwards.
    assertEquals(0, VodkaUnity.pauseChannel());

    server.kick("alice", 1);
    // The kick reaches the game as OnKickoff with resultCode 4001.
    assertEquals("{\"message\":\"Account multi login\",\"resultCode\":4001}", awaitMessage("OnKickoff"));
    bob.await("LEAVE alice");
    assertEquals("", VodkaUnity.GetCurrentMemberIds());
    // The member poller stopped with the kick: no LEAVE for members of the old room comes later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(received("OnMemberChange", ""));

    // Back in, resuming does not reopen the mic that was paused before the kick.
    VodkaUnity.JoinChannel("lobby");
    assertTrue(awaitMessage("OnJoinResult").contains("\"resultCode\":0"));
    assertEquals(0, VodkaUnity.resumeChannel());
    assertFalse(VodkaUnity.isMicrophoneEnabled());
  }

  @Test
  public void droppedConnectionReconnects() {
    configureAndJoin("alice", "lobby");
    server.drop("alice");
    // A dropped connection first announces the reconnect, then reports its result, and alice is
    // back in lobby on the server.
    assertEquals("{\"message\":\"Start Reconnect\",\"resultCode\":0}", awaitMessage("OnStartReconnect"));
    String result = awaitMessage("OnReconnectResult");
    assertTrue(result, result.contains("\"resultCode\":0"));
    assertEquals(List.of("alice"), server.members("lobby"));
  }

  @Test
  public void serverGoneMidCallKeepsRetryingUntilLeave() {
    configureAndJoin("alice", "lobby");
    server.stop();
    awaitMessage("OnStartReconnect");
    String result = awaitMessage("OnReconnectResult");
    // With the server stopped, the reconnect reports 2007, yet LeaveChannel still ends the session
    // cleanly.
    assertTrue(result, result.contains("\"resultCode\":2007"));
    VodkaUnity.LeaveChannel();
    assertEquals("\"lobby\"", awaitMessage("OnLeaveChannel"));
    // UnityPlayer.messages is static, so this clears whatever the retries sent before the next
    // test reads it.
    UnityPlayer.messages.clear();
  }
}
