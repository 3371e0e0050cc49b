/*
 * Sets up what every voice test shares: a Robolectric-built game activity with the record
 * permission granted, and an in-process VoiceServer started with each subclass's login values.
 * Tests drive the SDK as the game does, through the VodkaUnity statics. They read the SDK's
 * replies from UnityPlayer.messages with awaitMessage, which pumps the main looper until a message
 * with the wanted method arrives and then removes it. Extra channel members are Phones, each a
 * separate VodkaSDK made through its private constructor and recording its callbacks as strings.
 * Teardown leaves the channel for the game and for every Phone before stopping the server, then
 * clears any capture-file override.
 */
package com.ixtefen.android.vodka;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.voiceserver.VoiceServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The game's side of the voice jobs: the activity runs, the game calls the VodkaUnity statics and
 * reads UnityPlayer.messages; the voice server stand-in runs in-process. A second account in the
 * channel is another phone: a second VodkaSDK of its own, driven through its API.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VoiceTestBase {
  /**
   * The same key and secret start the server and build every client config, so logins match unless
   * a test passes another secret to config.
   */
  protected static final String KEY = "app-key";
  protected static final String SECRET = "app-secret";
  protected VoiceServer server;
  protected Activity activity;
  /**
   * Every Phone made by phone() is kept here so stopVoice can take it out of its room.
   */
  private final List<Phone> phones = new CopyOnWriteArrayList<>();

  /** Config values the server hands out at login; tests add their own. */
  protected Map<String, String> serverValues() {
    return Map.of();
  }

  @Before
  public void startVoice() throws Exception {
    // The message list is static and outlives a test, so stale replies are cleared before the next
    // test starts.
    UnityPlayer.messages.clear();
    activity = Robolectric.buildActivity(GarenaGameMainActivity.class).setup().get();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Started after the activity, with serverValues, so a subclass's overrides are what the login
    // hands out.
    server = VoiceServer.start(KEY, SECRET, serverValues());
  }

  @After
  public void stopVoice() {
    VodkaUnity.LeaveChannel();
    for (Phone phone : phones) {
      phone.sdk.leaveRoom();
    }
    server.stop();
    // Clearing the property keeps a file set by speakFromFile from feeding the capture of later
    // tests.
    System.clearProperty(JavaAudioDeviceModule.CAPTURE_FILE_PROPERTY);
  }

  /**
   * The secret is a parameter so a test can build a config whose secret the server does not
   * accept.
   */
  protected VodkaConfig config(String secret) {
    return new VodkaConfig.Builder().setHttpServer(server.httpUrl()).setAppKey(KEY).setAppSecret(secret).build();
  }

  /** Configure and join as the game does; returns the OnJoinResult payload. */
  protected String configureAndJoin(String account, String channel) {
    // Each step waits for its reply message, so JoinChannel is only called after configuration has
    // reported back.
    VodkaUnity.Configure(KEY, "app", account, config(SECRET));
    awaitMessage("OnConfigResult");
    VodkaUnity.JoinChannel(channel);
    return awaitMessage("OnJoinResult");
  }

  /**
   * Points the audio device's capture at a 16 kHz mono PCM file that is quiet but for 0.4 s of a
   * loud tone at each of loudAtMs and ends 1.2 s after the last, so a mic opened now starts and
   * then stops speaking once per tone.
   */
  protected static void speakFromFile(int... loudAtMs) throws IOException {
    // At 16 kHz with 2-byte samples a millisecond is 32 bytes, and 1600 ms covers the last tone's
    // 400 ms plus 1200 ms of quiet; for loudAtMs {0, 2000} that is 3600 * 32 = 115200 bytes. The
    // size is taken from the last entry, so the times must be ascending and the array non-empty.
    ByteBuffer pcm = ByteBuffer.allocate((loudAtMs[loudAtMs.length - 1] + 1600) * 32).order(ByteOrder.LITTLE_ENDIAN);
    // i counts samples, and a time at ms maps to sample at * 16, so each tone spans 6400 samples.
    for (int i = 0; pcm.hasRemaining(); i++) {
      boolean loud = false;
      for (int at : loudAtMs) {
        loud |= i >= at * 16 && i < (at + 400) * 16;
      }
      // A 440 Hz sine at amplitude 16000 for loud samples and zero otherwise, written
      // little-endian as 16-bit PCM.
      pcm.putShort((short) (loud ? 16000 * Math.sin(i * 2 * Math.PI * 440 / 16000) : 0));
    }
    File file = File.createTempFile("speech", ".pcm");
    file.deleteOnExit();
    Files.write(file.toPath(), pcm.array());
    System.setProperty(JavaAudioDeviceModule.CAPTURE_FILE_PROPERTY, file.getAbsolutePath());
  }

  /** Runs the main looper until cond holds; fails after 10 s. */
  public static void await(BooleanSupplier cond) {
    // The condition is checked before the deadline, so one that already holds returns without
    // idling.
    long deadline = System.currentTimeMillis() + 10_000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      // Idling runs the tasks posted to the main looper, and the short sleep gives the SDK's
      // background threads time to post more.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits for the first message to the game with this method not yet taken, takes and returns it. */
  public static String awaitMessage(String method) {
    // A one-element array holds the match because the lambda can only capture effectively final
    // locals.
    String[][] found = new String[1][];
    await(() -> {
      // Messages are scanned in list order, so the oldest waiting message for the method is taken
      // first; index 1 holds the method name and index 2 the payload.
      for (String[] message : UnityPlayer.messages) {
        if (message[1].equals(method)) {
          found[0] = message;
          return true;
        }
      }
      return false;
    });
    // Removing the taken message lets the next call for the same method find the following one.
    UnityPlayer.messages.remove(found[0]);
    return found[0][2];
  }

  /**
   * Unlike awaitMessage, this neither waits nor removes the message it finds.
   */
  protected static boolean received(String method, String contains) {
    for (String[] message : UnityPlayer.messages) {
      if (message[1].equals(method) && message[2].contains(contains)) {
        return true;
      }
    }
    return false;
  }

  /** A second phone in the channel, logged in and joined. */
  protected Phone phone(String account, String channel) throws Exception {
    Phone phone = Phone.join(activity.getApplication(), config(SECRET), account, channel);
    phones.add(phone);
    return phone;
  }

  /** Another device's SDK: its own VodkaSDK instance, with every callback recorded as text. */
  public static final class Phone implements ChannelCallback {
    public final VodkaSDK sdk;
    public final List<String> events = new CopyOnWriteArrayList<>();

    private Phone() throws Exception {
      // The constructor is private, so reflection gives each Phone its own SDK instance apart from
      // the one behind VodkaUnity.
      Constructor<VodkaSDK> constructor = VodkaSDK.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      sdk = constructor.newInstance();
    }

    /** Logs the account in with the config's server and joins the channel. */
    public static Phone join(Context context, VodkaConfig config, String account, String channel) throws Exception {
      Phone phone = new Phone();
      phone.sdk.init(context, config);
      // The login callback records its code, and join waits for code 0, so a failed login surfaces
      // as the 10 s timeout.
      phone.sdk.login(account, (code, message) -> phone.events.add("login " + code));
      phone.await("login 0");
      // The Phone is its own channel callback, so the join result and later channel events land in
      // events.
      phone.sdk.joinRoom(channel, ChannelType.SFU, ChannelEnvType.SIMPLE, phone);
      phone.await("joined " + channel);
      return phone;
    }

    /**
     * Matches the whole event string, so callers must spell the exact text a callback adds.
     */
    public void await(String event) {
      VoiceTestBase.await(() -> events.contains(event));
    }

    @Override public void onJoinSuccess(String channelId, List<String> memberIds) {
      events.add("joined " + channelId);
    }
    @Override public void onJoinFailed(int errorCode, String errorMsg) {
      events.add("join failed " + errorCode);
    }
    @Override public void onError(int errorCode, String errorMsg) {
      events.add("error " + errorCode);
    }
    @Override public void onKickoff(int kickCode, String reason) {
      events.add("kicked " + kickCode);
    }
    @Override public void onLeaveChannel(String roomId) {
      events.add("left " + roomId);
    }
    @Override public void onMemberEvent(String memberId, MemberEventType type) {
      events.add(type + " " + memberId);
    }
    /**
     * Detailed join info is ignored; onJoinSuccess already records the join.
     */
    @Override public void onJoinSuccessDetail(String channelId, List<VoiceAccountInfo> details) {
    }
    @Override public void onStartReconnect() {
      events.add("reconnecting");
    }
    @Override public void onReconnectResult(ReconnectResult result) {
      events.add("reconnect result");
    }
    @Override public void onSpeakingStart() {
      events.add("speaking");
    }
    @Override public void onSpeakingStop() {
      events.add("silent");
    }
    @Override public void onMemberJoin(String memberId, String platform) {
      events.add("JOIN " + memberId);
    }
  }
}
