/*
 * Bridges a Unity game to the VodkaSDK singleton: static methods called from the game forward to
 * the SDK, and results go back to a Unity object as JSON strings through UnitySendMessage.
 * Configure must run first, because it captures the activity and account that JoinChannel,
 * MicControl and GetSdkLogContent rely on. It then initialises the SDK and logs in. JoinChannel
 * registers a callback per join that turns channel events into messages. Members are tracked in
 * shared sets that are fed both by those callbacks and by a one-second poll on the main looper,
 * which diffs the SDK's member list against what Unity was already told.
 */
package com.ixtefen.android.vodka;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConfig;
import com.ixtefen.android.vodka.model.VoiceAccountInfo;
import com.ixtefen.android.vodka.model.unity.BaseResult;
import com.ixtefen.android.vodka.model.unity.ChannelEnvType;
import com.ixtefen.android.vodka.model.unity.ChannelType;
import com.ixtefen.android.vodka.model.unity.MemberEventType;
import com.ixtefen.android.vodka.model.unity.MsgType;
import com.ixtefen.android.vodka.model.unity.ReconnectResult;
import com.ixtefen.android.vodka.utils.MicrophoneChecker;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class VodkaUnity {

  /**
   * The permission result for both CheckAndJoinChannel and MicControl arrives at the activity
   * tagged with this request code.
   */
  public static final int PERMISSION_REQUEST_CODE = 198;
  private static final boolean LOG_UNITY_PAYLOADS = false;
  private static final boolean LOG_MEMBER_EVENTS = false;
  /**
   * Every message goes to the Unity GameObject with this name, and the Unity method called is the
   * MsgType constant's name or a literal string.
   */
  private static final String SDK_UNITY_OBJECT_NAME = "VodkaHandler";
  /**
   * Sent verbatim for speaking start and stop, so those frequent events skip Gson serialisation.
   */
  private static final String EMPTY_SUCCESS_RESULT_JSON =
      "{\"message\":\"\",\"resultCode\":0}";
  /**
   * Each thread's builder starts at 256 chars; once it has grown past 4096 it is dropped on the
   * next obtain rather than kept for the thread's lifetime.
   */
  private static final int JSON_BUILDER_INITIAL_CAPACITY = 256;
  private static final int MAX_RETAINED_JSON_BUILDER_CAPACITY = 4096;
  /**
   * Used for BaseResult, ReconnectResult, the leave-channel string and the upload status payload;
   * member messages are built by hand instead.
   */
  private static final Gson GSON = new Gson();
  /**
   * Set by Configure, with null stored as ""; this account is never announced as an incremental
   * join and never reported as leaving by the poller.
   */
  private static String currentAccountId = "";
  /**
   * Volatile because start and stop run on the caller's thread while the runnable reads the flag
   * on the main looper.
   */
  private static volatile boolean memberSyncRunning;
  /**
   * Posting to the main looper means every poll runs on the main thread.
   */
  private static final Handler memberSyncHandler =
      new Handler(Looper.getMainLooper());
  /**
   * Ids already reported to Unity as present, plus the local account; a poll emits joins for ids
   * missing here and leaves for ids here that the SDK no longer lists.
   */
  private static final Set<String> knownMemberIds =
      new LinkedHashSet<>();
  /**
   * Reused by each poll to hold the SDK's current ids, so membership checks during the leave pass
   * are set lookups.
   */
  private static final Set<String> currentMemberIdBuffer =
      new LinkedHashSet<>();
  /**
   * Upper-cased platform per account, filled from detailed join data and onMemberJoin; consulted
   * when only an id is available.
   */
  private static final Map<String, String> memberPlatforms =
      new LinkedHashMap<>();
  /**
   * One builder per thread, so concurrent senders on different threads never write into the same
   * buffer.
   */
  private static final ThreadLocal<StringBuilder> jsonBuilder =
      ThreadLocal.withInitial(() -> new StringBuilder(JSON_BUILDER_INITIAL_CAPACITY));
  /**
   * Reposts itself every 1000 ms after syncing. The flag check ends the loop if stopMemberSync
   * cleared the flag after this run was already dequeued.
   */
  private static final Runnable memberSyncRunnable = new Runnable() {
    @Override
    public void run() {
      if (!memberSyncRunning) {
        return;
      }
      syncCurrentMembersToUnity();
      memberSyncHandler.postDelayed(this, 1000L);
    }
  };
  /**
   * Null until Configure finds a current Unity activity.
   */
  public static Activity gameActivity;

  /**
   * Game developer must call Configure() at the beginning.
   */
  public static void Configure(
      String appKey,
      String appId,
      String accountId,
      VodkaConfig config
  ) {
    // The activity is re-read on every Configure call, so a later call picks up a replaced
    // activity.
    gameActivity = UnityPlayer.currentActivity;

    // On failure only OnConfigResult with INTERNAL_ERROR is sent; the SDK is neither initialised
    // nor logged in.
    if (gameActivity == null) {
      Timber.e("VodkaUnity.init: gameActivity is null");
      sendToGame(
          MsgType.OnConfigResult,
          new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(), "Game activity is null"));
      return;
    }

    Timber.i("VodkaUnity Configure: appKey=%s, accountId=%s", appKey, accountId);
    // The account must be stored before resetKnownMembers, which seeds the known set with it.
    currentAccountId = accountId != null ? accountId : "";
    resetKnownMembers();
    VodkaSDK.getInstance().init(gameActivity, config);
    // The login callback's code and message are forwarded unchanged as OnConfigResult, so success
    // or failure of login is what the game sees as the configure result.
    VodkaSDK.getInstance().login(accountId, (code, message) ->
        sendToGame(
            MsgType.OnConfigResult,
            new BaseResult(code, message)
        )
    );
  }

  /**
   * Returns "" instead of null so member events and the info text never contain a null channel.
   */
  private static String getCurrentChannelId() {
    var channelId = VodkaSDK.getInstance().getCurrentChannelId();
    return channelId != null ? channelId : "";
  }

  private static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  private static String nonNullString(String value) {
    return value == null ? "" : value;
  }

  /**
   * Empty input becomes null, so appendUnityMemberRow leaves the platform field out. Otherwise,
   * for example, "ios" becomes "IOS". Locale.ROOT keeps the result independent of the device
   * locale.
   */
  private static String normalizePlatform(String platform) {
    return isNullOrEmpty(platform) ? null : platform.toUpperCase(Locale.ROOT);
  }

  /**
   * Returns the thread's builder emptied and with at least minCapacity. For example, a 100-member
   * join asks for 100*64+128 = 6528, which grows the builder past 4096, so the next call replaces
   * it with a new one of max(256, minCapacity). Callers must finish with toString before the same
   * thread obtains again, since the instance is shared.
   */
  private static StringBuilder obtainJsonBuilder(int minCapacity) {
    var builder = jsonBuilder.get();
    if (builder.capacity() > MAX_RETAINED_JSON_BUILDER_CAPACITY) {
      builder = new StringBuilder(Math.max(JSON_BUILDER_INITIAL_CAPACITY, minCapacity));
      jsonBuilder.set(builder);
    } else {
      builder.setLength(0);
      if (builder.capacity() < minCapacity) {
        builder.ensureCapacity(minCapacity);
      }
    }
    return builder;
  }

  /**
   * Writes value as a quoted JSON string: quote, backslash and the five named controls get short
   * escapes, and null is written as the bare literal null.
   */
  private static void appendJsonString(StringBuilder builder, String value) {
    if (value == null) {
      builder.append("null");
      return;
    }

    builder.append('"');
    for (int i = 0, length = value.length(); i < length; i++) {
      var c = value.charAt(i);
      switch (c) {
        case '"':
          builder.append("\\\"");
          break;
        case '\\':
          builder.append("\\\\");
          break;
        case '\b':
          builder.append("\\b");
          break;
        case '\f':
          builder.append("\\f");
          break;
        case '\n':
          builder.append("\\n");
          break;
        case '\r':
          builder.append("\\r");
          break;
        case '\t':
          builder.append("\\t");
          break;
        default:
          if (c < 0x20) {
            builder.append("\\u");
            var hex = Integer.toHexString(c);
            for (int hexLength = hex.length(); hexLength < 4; hexLength++) {
              builder.append('0');
            }
            builder.append(hex);
          } else {
            builder.append(c);
          }
          break;
      }
    }
    builder.append('"');
  }

  /**
   * Writes for example {"memberID":"a1","platform":"IOS"}; a null id is written as "" and the
   * platform key is dropped when the platform is null or empty.
   */
  private static void appendUnityMemberRow(
      StringBuilder builder,
      String accountId,
      String platform
  ) {
    builder.append("{\"memberID\":");
    appendJsonString(builder, nonNullString(accountId));
    if (!isNullOrEmpty(platform)) {
      builder.append(",\"platform\":");
      appendJsonString(builder, platform);
    }
    builder.append('}');
  }

  /**
   * Empty ids are ignored, so the known set never holds "" even when an "" row is sent to Unity.
   */
  private static void rememberMemberId(String accountId) {
    if (!isNullOrEmpty(accountId)) {
      knownMemberIds.add(accountId);
    }
  }

  /**
   * Skips empty values, so a later join that carries no platform never overwrites a platform
   * learned earlier.
   */
  private static void rememberMemberPlatform(String accountId, String platform) {
    if (isNullOrEmpty(accountId) || isNullOrEmpty(platform)) {
      return;
    }
    memberPlatforms.put(accountId, normalizePlatform(platform));
  }

  /**
   * Seeds the set with the local account so that syncCurrentMembersToUnity() never emits a join or
   * leave for it. Both hold the class lock: Configure and LeaveChannel reset from the game's thread
   * while the poller runs on the main looper.
   */
  private static synchronized void resetKnownMembers() {
    knownMemberIds.clear();
    memberPlatforms.clear();
    // When the account is "", nothing is seeded and the set ends up empty.
    rememberMemberId(currentAccountId);
  }

  /**
   * Returns early when already running, so repeated join results never start a second loop.
   * Removing callbacks before posting leaves exactly one queued run, and the first poll happens
   * one second after the join result.
   */
  private static void startMemberSync() {
    if (memberSyncRunning) {
      return;
    }
    memberSyncRunning = true;
    memberSyncHandler.removeCallbacks(memberSyncRunnable);
    memberSyncHandler.postDelayed(memberSyncRunnable, 1000L);
  }

  /**
   * Clearing the flag and pending runs, then resetting to just the local account, means the next
   * join reports every member afresh.
   */
  private static void stopMemberSync() {
    memberSyncRunning = false;
    memberSyncHandler.removeCallbacks(memberSyncRunnable);
    resetKnownMembers();
  }

  /**
   * Diffs the SDK list against knownMemberIds. For example, known {me, a, b} and SDK [a, c] sends
   * a join for c and a leave for b, while me is kept. It holds the class lock shared with
   * resetKnownMembers.
   */
  private static synchronized void syncCurrentMembersToUnity() {
    try {
      var currentMemberIds = VodkaSDK.getInstance().getCurrentMemberIds();
      // A null list leaves all state untouched, but an empty list makes every known member other
      // than the local account leave.
      if (currentMemberIds == null) {
        return;
      }
      currentMemberIdBuffer.clear();

      for (var accountId : currentMemberIds) {
        if (isNullOrEmpty(accountId)) {
          continue;
        }
        currentMemberIdBuffer.add(accountId);
        if (!knownMemberIds.contains(accountId)) {
          // Polled joins carry no platform, so the event omits it and any platform already stored
          // is kept.
          sendMemberJoinToUnity(accountId, null);
        }
      }

      // An explicit iterator is needed to remove entries while walking the set without a
      // ConcurrentModificationException.
      var iterator = knownMemberIds.iterator();
      while (iterator.hasNext()) {
        var accountId = iterator.next();
        if (accountId.equals(currentAccountId) || currentMemberIdBuffer.contains(accountId)) {
          continue;
        }
        iterator.remove();
        memberPlatforms.remove(accountId);
        sendMemberLeaveToUnity(accountId);
      }
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity syncCurrentMembersToUnity failed");
    } finally {
      // Runs on every path, so the buffer never holds ids between ticks.
      currentMemberIdBuffer.clear();
    }
  }

  /**
   * Writes {"resultCode":<SUCCESS code>,"message":"","channelInfo":{"channelID":"…"},"members":[
   * and leaves the array open for the caller's rows and closing "]}".
   */
  private static void appendJoinResultPrefix(StringBuilder builder, String channelID) {
    builder.append("{\"resultCode\":")
        .append(ErrorCode.SUCCESS.getCode())
        .append(",\"message\":\"\",\"channelInfo\":{\"channelID\":");
    appendJsonString(builder, nonNullString(channelID));
    builder.append("},\"members\":[");
  }

  /**
   * Capacity is estimated at 64 chars per member plus 128, for example 10 members gives 768. Each
   * id is recorded as known so the poller will not announce it again. Platforms come only from
   * what memberPlatforms already holds, and null ids produce a row with memberID "".
   */
  private static void sendJoinSuccessToUnity(String channelID, List<String> members) {
    var builder = obtainJsonBuilder((members != null ? members.size() : 0) * 64 + 128);
    appendJoinResultPrefix(builder, channelID);
    if (members != null) {
      var first = true;
      for (var accountId : members) {
        accountId = nonNullString(accountId);
        var platform = memberPlatforms.get(accountId);
        rememberMemberId(accountId);
        if (!first) {
          builder.append(',');
        }
        appendUnityMemberRow(builder, accountId, platform);
        first = false;
      }
    }
    builder.append("]}");
    sendJsonToGame(MsgType.OnJoinResult, builder.toString());
  }

  /**
   * Same shape as the plain variant with 80 chars per member. It also stores each member's
   * normalised platform; a null entry becomes a row with memberID "" and no platform.
   */
  private static void sendJoinSuccessDetailToUnity(String channelID, List<VoiceAccountInfo> members) {
    var builder = obtainJsonBuilder((members != null ? members.size() : 0) * 80 + 128);
    appendJoinResultPrefix(builder, channelID);
    if (members != null) {
      var first = true;
      for (var member : members) {
        String accountId = member != null ? nonNullString(member.getAccountId()) : "";
        String platform = member != null ? normalizePlatform(member.getPlatform()) : null;
        rememberMemberId(accountId);
        rememberMemberPlatform(accountId, platform);
        if (!first) {
          builder.append(',');
        }
        appendUnityMemberRow(builder, accountId, platform);
        first = false;
      }
    }
    builder.append("]}");
    sendJsonToGame(MsgType.OnJoinResult, builder.toString());
  }

  /**
   * Used for success callbacks after the first one. The local account is skipped and each join
   * reuses any stored platform.
   */
  private static void sendMemberJoinsToUnity(List<String> members) {
    if (members == null) {
      return;
    }

    for (var accountId : members) {
      if (accountId != null && accountId.equals(currentAccountId)) {
        continue;
      }
      sendMemberJoinToUnity(accountId, memberPlatforms.get(nonNullString(accountId)));
    }
  }

  /**
   * Null entries and the local account are skipped; the platform comes from the member info and is
   * normalised in sendMemberJoinToUnity.
   */
  private static void sendMemberJoinDetailsToUnity(List<VoiceAccountInfo> members) {
    if (members == null) {
      return;
    }

    for (var member : members) {
      if (member == null) {
        continue;
      }
      var accountId = member.getAccountId();
      if (accountId != null && accountId.equals(currentAccountId)) {
        continue;
      }
      sendMemberJoinToUnity(accountId, member.getPlatform());
    }
  }

  /**
   * Records the id and platform before sending, so a poll that runs later sees the member as
   * already known. The channel id is read at send time.
   */
  private static void sendMemberJoinToUnity(String accountId, String platform) {
    accountId = nonNullString(accountId);
    var normalizedPlatform = normalizePlatform(platform);
    rememberMemberId(accountId);
    rememberMemberPlatform(accountId, normalizedPlatform);
    sendMemberEventToUnity(getCurrentChannelId(), accountId, normalizedPlatform,
        MemberEventType.JOIN.getValue());
  }

  /**
   * Only sends the event; callers remove the id from knownMemberIds and memberPlatforms
   * themselves.
   */
  private static void sendMemberLeaveToUnity(String accountId) {
    sendMemberEventToUnity(getCurrentChannelId(), accountId, null, MemberEventType.LEAVE.getValue());
  }

  /**
   * Payload is {"channelId":"…","member":{row},"eventType":n}, where n is the MemberEventType
   * value.
   */
  private static void sendMemberEventToUnity(
      String channelID,
      String accountId,
      String platform,
      int eventType
  ) {
    var builder = obtainJsonBuilder(128);
    builder.append("{\"channelId\":");
    appendJsonString(builder, nonNullString(channelID));
    builder.append(",\"member\":");
    appendUnityMemberRow(builder, accountId, platform);
    builder.append(",\"eventType\":")
        .append(eventType)
        .append('}');
    sendJsonToGame(MsgType.OnMemberChange, builder.toString());
  }

  public static void JoinChannel(String channel) {
    // Environment value 0 selects SIMPLE.
    JoinChannel(channel, 0);
  }

  public static void JoinChannel(String channel, int channelEnvTypeValue) {
    // Read once into a local so the null check and later use see the same activity.
    Activity activity = gameActivity;
    if (activity == null) {
      Timber.e("VodkaUnity JoinChannel: gameActivity is null, please call Configure first");
      sendToGame(
          MsgType.OnJoinResult,
          new BaseResult(ErrorCode.INTERNAL_ERROR.getCode(),
              "Game activity is null, please call Configure first")
      );
      return;
    }

    // Microphone availability is only logged; the join goes ahead either way.
    Timber.i(
        "VodkaUnity JoinChannel: microphone usable=%s, channelEnvType=%s",
        MicrophoneChecker.isMicrophoneAvailable(activity),
        channelEnvTypeName(channelEnvTypeValue)
    );

    // A new callback per join, so joinResultSent is per join. The first success callback, plain or
    // detailed, sends OnJoinResult and starts polling; later ones are sent as individual member
    // joins.
    ChannelCallback callback = new ChannelCallback() {
      private boolean joinResultSent;

      private void sendJoinResult(String channelID, List<String> members) {
        if (!joinResultSent) {
          joinResultSent = true;
          sendJoinSuccessToUnity(channelID, members);
          startMemberSync();
          return;
        }

        sendMemberJoinsToUnity(members);
      }

      private void sendJoinResultDetail(String channelID, List<VoiceAccountInfo> members) {
        if (!joinResultSent) {
          joinResultSent = true;
          sendJoinSuccessDetailToUnity(channelID, members);
          startMemberSync();
          return;
        }

        sendMemberJoinDetailsToUnity(members);
      }

      @Override
      public void onJoinSuccess(String channelID, List<String> members) {
        sendJoinResult(channelID, members);
      }

      @Override
      public void onJoinSuccessDetail(String channelID, List<VoiceAccountInfo> members) {
        sendJoinResultDetail(channelID, members);
      }

      @Override
      public void onJoinFailed(int errorCode, String reason) {
        // Stopping also resets the member sets before the failure is reported, so no members from
        // the failed attempt linger.
        stopMemberSync();
        sendToGame(
            MsgType.OnJoinResult,
            new BaseResult(errorCode, reason));
      }

      @Override
      public void onKickoff(int errorCode, String reason) {
        stopMemberSync();
        sendToGame(
            MsgType.OnKickoff,
            new BaseResult(errorCode, reason));
      }

      @Override
      public void onMemberJoin(String accountId, String platform) {
        sendMemberJoinToUnity(accountId, platform);
      }

      @Override
      public void onMemberEvent(String accountId, MemberEventType memberEventType) {
        // Null and JOIN are dropped; join messages come from onMemberJoin, the join result and the
        // poller. A LEAVE removes the member from both maps so the poller will not send a second
        // leave and will announce a later return as a join. Any other type is sent with an empty
        // channel id.
        if (memberEventType == null) {
          return;
        }
        if (memberEventType == MemberEventType.JOIN) {
          return;
        }
        String channelID;
        if (memberEventType == MemberEventType.LEAVE) {
          knownMemberIds.remove(accountId);
          memberPlatforms.remove(accountId);
          channelID = getCurrentChannelId();
        } else {
          channelID = "";
        }
        sendMemberEventToUnity(
            channelID,
            accountId,
            null,
            memberEventType.getValue()
        );
      }

      @Override
      public void onStartReconnect() {
        sendToGame(
            MsgType.OnStartReconnect,
            new BaseResult(ErrorCode.SUCCESS.getCode(), "Start Reconnect"));
      }

      @Override
      public void onReconnectResult(ReconnectResult result) {
        // ReconnectResult is serialised by Gson as it is.
        sendToGame(MsgType.OnReconnectResult, result);
      }

      @Override
      public void onError(int errorCode, String message) {
        Timber.e("VodkaUnity Error occurred: %s, message: %s", errorCode, message);
        sendToGame(
            MsgType.OnChannelError,
            new BaseResult(errorCode, message)
        );
      }

      @Override
      public void onSpeakingStart() {
        sendJsonToGame(
            MsgType.OnSpeakingStart,
            EMPTY_SUCCESS_RESULT_JSON);
      }

      @Override
      public void onSpeakingStop() {
        sendJsonToGame(
            MsgType.OnSpeakingStop,
            EMPTY_SUCCESS_RESULT_JSON);
      }

      @Override
      public void onLeaveChannel(String channel) {
        // The channel name goes through Gson, so Unity receives a JSON string literal, for example
        // "room1" with quotes, or null.
        stopMemberSync();
        sendToGame(
            MsgType.OnLeaveChannel,
            channel);
      }
    };

    VodkaSDK.getInstance().joinRoom(
        channel,
        ChannelType.SFU,
        channelEnvTypeOf(channelEnvTypeValue),
        callback
    );
  }

  /**
   * Only 1 maps to COMPLEX; any other value, for example 2 or -1, maps to SIMPLE.
   */
  private static ChannelEnvType channelEnvTypeOf(int value) {
    return value == 1 ? ChannelEnvType.COMPLEX : ChannelEnvType.SIMPLE;
  }

  private static String channelEnvTypeName(int value) {
    // Mirrors channelEnvTypeOf so the log names the type actually used.
    return value == 1 ? "COMPLEX" : "SIMPLE";
  }

  public static void CheckAndJoinChannel(String channel) {
    // Without an activity (no Configure yet) JoinChannel reports the error to the game.
    if (gameActivity != null && ContextCompat.checkSelfPermission(gameActivity, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // When permission is missing this call only requests it and does not join.
      ActivityCompat.requestPermissions(
          gameActivity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
    } else {
      JoinChannel(channel);
    }
  }

  /**
   * Adjust the remote audio playback volume
   * @param volume The volume to set
   */
  public static void SetPlayVolume(float volume) {
    Timber.d("VodkaUnity setPlayVolume: volume=%s", volume);
    VodkaSDK.getInstance().setPlayVolume(volume);
  }

  /**
   * Set individual user volume
   * @param userId The userId of the user
   * @param volume The volume to set
   */
  public static void SetUserVolume(String userId, float volume) {
    Timber.d("VodkaUnity setUserVolume: userId=%s, volume=%s", userId, volume);
    // A null or empty id is logged and the SDK is not called.
    if (userId != null && !userId.isEmpty()) {
      VodkaSDK.getInstance().setUserVolume(userId, volume);
    } else {
      Timber.e("VodkaUnity setUserVolume: userId is null or empty, skipping call");
    }
  }

  /**
   * Pause audio channel
   * @return result code from the SDK
   */
  public static int pauseChannel() {
    Timber.d("VodkaUnity pauseChannel");
    return VodkaSDK.getInstance().pauseChannel();
  }

  /**
   * Resume audio channel
   * @return result code from the SDK
   */
  public static int resumeChannel() {
    Timber.d("VodkaUnity resumeChannel");
    return VodkaSDK.getInstance().resumeChannel();
  }

  /**
   * Get microphone enabled state
   * @return true if microphone is enabled, false otherwise
   */
  public static boolean isMicrophoneEnabled() {
    var result = VodkaSDK.getInstance().isMicrophoneEnabled();
    Timber.d("VodkaUnity isMicrophoneEnabled: %s", result);
    return result;
  }

  /**
   * Get speakerphone state
   * @return true if speakerphone is on, false otherwise
   */
  public static boolean isSpeakerphoneOn() {
    var result = VodkaSDK.getInstance().isSpeakerphoneOn();
    Timber.d("VodkaUnity isSpeakerphoneOn: %s", result);
    return result;
  }

  /**
   * Get current sdk version
   * @return sdk version, or an empty string if unknown
   */
  public static String GetSdkVersion() {
    String sdkVersion = VodkaSDK.getInstance().getSdkVersion();
    return sdkVersion != null ? sdkVersion : "";
  }

  public static void MicControl(boolean isOpen) {
    Activity activity = gameActivity;
    // Without Configure this is logged only, with no message to Unity.
    if (activity == null) {
      Timber.e("VodkaUnity MicControl: gameActivity is null, please call Configure first");
      return;
    }
    // If attempting to turn on mic but permission is not granted, request permission
    if (isOpen && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Only turning the mic on requires RECORD_AUDIO; on a missing grant the mic state is left
      // unchanged. Turning off always goes through.
      ActivityCompat.requestPermissions(
          gameActivity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
      Timber.e("VodkaUnity MicControl: RECORD_AUDIO permission not granted, requested permission");
      return;
    }
    Timber.i(
        "VodkaUnity MicControl: microphone usable=%s, enable=%s",
        MicrophoneChecker.isMicrophoneAvailable(gameActivity),
        isOpen
    );
    VodkaSDK.getInstance().micControl(isOpen);
    // Reads back the SDK state after the change so the log shows whether it took effect.
    Timber.i(
        "VodkaUnity MicControl: sdk microphone enabled=%s",
        VodkaSDK.getInstance().isMicrophoneEnabled()
    );
  }

  public static void SpeakerControl(boolean isOpen) {
    Timber.d("VodkaUnity SpeakerControl: enable=%s", isOpen);
    VodkaSDK.getInstance().setSpeakerphoneOn(isOpen);
  }

  public static void LeaveChannel() {
    Timber.d("VodkaUnity LeaveChannel");
    // onLeaveChannel also calls stopMemberSync; running it twice only resets the sets a second
    // time.
    stopMemberSync();
    VodkaSDK.getInstance().leaveRoom();
  }

  /**
   * Mute/unmute users
   * @param mute true for mute, false for unmute
   * @param userIds Array of user IDs to mute
   */
  public static void MuteOther(boolean mute, String[] userIds) {
    Timber.d("VodkaUnity MuteUser: mute=%s, userIds=%s", mute, Arrays.toString(userIds));
    VodkaSDK.getInstance().muteUser(Arrays.asList(userIds), mute);
  }

  /**
   * Report users
   * @param userIds Array of user IDs to report
   */
  public static void ReportUser(String[] userIds) {
    Timber.d("VodkaUnity ReportUser: userIds=%s", Arrays.toString(userIds));
    VodkaSDK.getInstance().reportUser(Arrays.asList(userIds));
  }

  /**
   * Report a user
   * @param userId user ID to report
   */
  public static void Report(String userId) {
    Timber.d("VodkaUnity Report: userId=%s", userId);
    var userIds = new ArrayList<String>();
    // A null id is passed on as a single null list element.
    userIds.add(userId);
    VodkaSDK.getInstance().reportUser(userIds);
  }

  /**
   * Set voice receivers
   * @param isAll selection mode passed to the SDK
   * @param userIds memberIDs
   */
  public static void SetVoiceReceivers(boolean isAll, String[] userIds) {
    Timber.d("VodkaUnity setReceivers: isAll=%s, userIds=%s", isAll, Arrays.toString(userIds));
    // The SDK takes the list first and the isAll flag second.
    VodkaSDK.getInstance().setVoiceReceivers(Arrays.asList(userIds), isAll);
  }

  /**
   * Control microphone behavior when muted
   * @param release whether to release microphone when muted
   */
  public static void SetReleaseMicWhenMute(boolean release) {
    Timber.d("VodkaUnity SetReleaseMicWhenMute: enabled=%s", release);
    VodkaSDK.getInstance().setReleaseMicWhenMute(release);
  }

  /**
   * Get algorithm information from SDK
   * @return Algorithm information string
   */
  public static String GetAlgorithmInfo() {
    // Any exception is turned into a returned "Error: " string instead of reaching Unity.
    try {
      var sdk = VodkaSDK.getInstance();

      var info = new StringBuilder();
      info.append("=== Vodka Algorithm Info ===\n")
          .append("Mic Enabled: ").append(sdk.isMicrophoneEnabled()).append("\n")
          .append("Speaker On: ").append(sdk.isSpeakerphoneOn()).append("\n")
          .append("Channel ID: ").append(getCurrentChannelId()).append("\n")
          .append("SDK Version: ").append(GetSdkVersion()).append("\n")
          .append("PCM Dump Enabled: ").append(sdk.isPcmDumpEnable()).append("\n")
          .append("PCM Dump Exist: ").append(sdk.isPcmDumpFilesExist()).append("\n")
          .append("Voice Server IP: ").append(sdk.getVoiceServerIp()).append("\n")
          .append("Voice Server Port: ").append(sdk.getVoiceServerPort()).append("\n\n")
          .append("=== SDK Algorithm Info ===\n");
      var algorithmInfo = sdk.getAlgorithmInfo();
      // A null or empty SDK result is replaced by a hint text.
      info.append(algorithmInfo != null && !algorithmInfo.isEmpty()
          ? algorithmInfo : "Algorithm info is empty. Please call after SDK init/join.");

      var result = info.toString();
      Timber.i("VodkaUnity GetAlgorithmInfo: %s", result);
      return result;
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity GetAlgorithmInfo failed");
      return "Error: " + e.getMessage();
    }
  }

  /**
   * Check if PCM dump is enabled
   * @return true if enabled, false otherwise
   */
  public static boolean isPcmDumpEnabled() {
    try {
      return VodkaSDK.getInstance().isPcmDumpEnable();
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity isPcmDumpEnabled failed");
      return false;
    }
  }

  /**
   * Check if PCM dump files exist
   * @return true if files exist, false otherwise
   */
  public static boolean isPcmDumpFilesExist() {
    try {
      return VodkaSDK.getInstance().isPcmDumpFilesExist();
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity isPcmDumpFilesExist failed");
      return false;
    }
  }

  /**
   * Delete PCM dump files
   * @return true if success, false otherwise
   */
  public static boolean deletePcmDumpFiles() {
    try {
      return VodkaSDK.getInstance().deletePcmDumpFiles();
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity deletePcmDumpFiles failed");
      return false;
    }
  }

  /**
   * Upload PCM dump files.
   * Status is delivered asynchronously via OnPcmDumpUploadStatus.
   * @return true if upload started, false otherwise
   */
  public static boolean uploadPcmDumpFiles() {
    try {
      // Statuses reported through this callback reach Unity as OnPcmDumpUploadStatus.
      boolean ret = VodkaSDK.getInstance()
          .uploadPcmDumpFiles(new PcmDumpUploadCallback() {
            @Override
            public void onStatus(PcmDumpUploadCallback.Status status, String message) {
              sendPcmDumpUploadStatusToUnity(status, message);
            }
          });
      if (!ret) {
        Timber.w("VodkaUnity uploadPcmDumpFiles did not start; waiting for SDK status callback");
      }
      return ret;
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity uploadPcmDumpFiles failed");
      // A thrown exception is reported as a FAILED status, so Unity receives a status on this path
      // too.
      sendPcmDumpUploadStatusToUnity(PcmDumpUploadCallback.Status.FAILED, e.getMessage());
      return false;
    }
  }

  /**
   * Cancel the running PCM dump upload.
   * @return the SDK's cancel result, false on error
   */
  public static boolean cancelPcmDumpUploadFiles() {
    try {
      return VodkaSDK.getInstance().cancelPcmDumpUploadFiles();
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity cancelPcmDumpUploadFiles failed");
      return false;
    }
  }

  private static void sendPcmDumpUploadStatusToUnity(PcmDumpUploadCallback.Status status, String message) {
    var payload = new PcmDumpUploadUnityPayload();
    // A null status is sent as FAILED and a null message as "", giving for example
    // {"status":"FAILED","message":""}.
    payload.status = (status != null ? status : PcmDumpUploadCallback.Status.FAILED).name();
    payload.message = message != null ? message : "";
    sendToUnity("OnPcmDumpUploadStatus", payload);
  }

  /**
   * Get voice server IP from current connection
   * @return IP address string, or null on error
   */
  public static String GetVoiceServerIp() {
    try {
      // Exceptions return null without logging.
      return VodkaSDK.getInstance().getVoiceServerIp();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Get voice server port from current connection
   * @return Port number
   */
  public static int GetVoiceServerPort() {
    return VodkaSDK.getInstance().getVoiceServerPort();
  }

  /**
   * Get network traffic statistics
   * @return statistics object from the SDK, or null on error
   */
  public static Object getAverageTrafficStats() {
    try {
      return VodkaSDK.getInstance().getAverageTrafficStats();
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity getAverageTrafficStats failed");
      return null;
    }
  }

  /**
   * Get current member ids from SDK.
   * Input: none
   * Output: string with one member id per line, no JSON.
   * Example:
   * <p>
   * playerId1
   * playerId2
   * </p>
   * @return Newline-delimited string of member ids.
   */
  public static String GetCurrentMemberIds() {
    // Ids are joined with newlines and empty ids are skipped. The separator is added only once the
    // builder has content, so skipped ids never leave a leading newline; the log line swaps
    // newlines for commas.
    try {
      var currentMemberIds = VodkaSDK.getInstance().getCurrentMemberIds();
      if (currentMemberIds == null || currentMemberIds.isEmpty()) {
        Timber.i("VodkaUnity GetCurrentMemberIds: empty");
        return "";
      }
      var builder = new StringBuilder();
      for (var accountId : currentMemberIds) {
        if (isNullOrEmpty(accountId)) {
          continue;
        }
        if (builder.length() > 0) {
          builder.append('\n');
        }
        builder.append(accountId);
      }
      var result = builder.toString();
      Timber.i("VodkaUnity GetCurrentMemberIds: %s", result.replace('\n', ','));
      return result;
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity GetCurrentMemberIds failed");
      return "";
    }
  }

  /**
   * Get current member infos.
   * Output format per line: memberId\tplatform
   * Note: platform can be empty when unknown.
   */
  public static String GetCurrentMemberInfos() {
    // Lines look like "a1\tIOS" or "b2\t". The platform comes only from memberPlatforms, so ids
    // seen only by polling have an empty platform.
    try {
      var currentMemberIds = VodkaSDK.getInstance().getCurrentMemberIds();
      if (currentMemberIds == null || currentMemberIds.isEmpty()) {
        Timber.i("VodkaUnity GetCurrentMemberInfos: empty");
        return "";
      }
      var builder = new StringBuilder();
      for (var accountId : currentMemberIds) {
        if (isNullOrEmpty(accountId)) {
          continue;
        }
        if (builder.length() > 0) {
          builder.append('\n');
        }
        var platform = memberPlatforms.get(accountId);
        builder.append(accountId)
            .append('\t')
            .append(platform != null ? platform : "");
      }
      var result = builder.toString();
      Timber.i("VodkaUnity GetCurrentMemberInfos: %s", result.replace('\n', ','));
      return result;
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity GetCurrentMemberInfos failed");
      return "";
    }
  }

  /**
   * Read the latest SDK log content from the app's external and internal files dirs.
   * Searches all subdirectories recursively.
   * If not found, returns a directory listing for debugging.
   * @param maxLines Maximum number of lines to return from the end of the log
   * @return Log content string, directory listing, or error message
   */
  public static String GetSdkLogContent(int maxLines) {
    try {
      var ctx = gameActivity;
      if (ctx == null) return "gameActivity is null";

      // The external files dir is searched first, and the internal dir only when nothing is found
      // there.
      var externalFilesDir = ctx.getExternalFilesDir(null);
      var filesDir = ctx.getFilesDir();

      // Recursively search both dirs for vodka_sdk.log
      File logFile = findFileRecursive(externalFilesDir, "vodka_sdk.log");
      if (logFile == null) {
        logFile = findFileRecursive(filesDir, "vodka_sdk.log");
      }

      if (logFile == null) {
        // When no log exists, the reply is a listing of both directory trees plus the Timber tree
        // count.
        var sb = new StringBuilder();
        sb.append("No vodka_sdk.log found\n\n");
        sb.append("Timber.treeCount: ").append(Timber.treeCount()).append("\n");
        sb.append("== externalFilesDir ==\n");
        listAllFiles(externalFilesDir, sb, "  ");
        sb.append("\n== filesDir ==\n");
        listAllFiles(filesDir, sb, "  ");
        return sb.toString();
      }

      // Read last N lines
      var buffer = new LinkedList<String>();
      var reader = new BufferedReader(new FileReader(logFile));
      String line;
      while ((line = reader.readLine()) != null) {
        buffer.add(line);
        if (buffer.size() > maxLines) {
          buffer.removeFirst();
        }
      }
      reader.close();

      var sb = new StringBuilder();
      // The size uses integer division, so 1500 bytes shows as 1 KB.
      sb.append(logFile.getName()).append(" (").append(logFile.length() / 1024).append(" KB)\n\n");
      for (var l : buffer) {
        sb.append(l).append("\n");
      }
      return sb.toString();
    } catch (Exception e) {
      // Any failure, including read errors, is returned as text rather than thrown.
      return "Failed to read SDK log: " + e.getMessage();
    }
  }

  public static boolean dumpThreadStates(String reason) {
    // A null reason becomes "" for both the SDK call and the logs.
    var safeReason = reason != null ? reason : "";
    try {
      var dumped = VodkaSDK.getInstance().dumpThreadStates(safeReason);
      Timber.i("VodkaUnity dumpThreadStates: dumped=%s, reason=%s", dumped, safeReason);
      return dumped;
    } catch (Exception e) {
      Timber.e(e, "VodkaUnity dumpThreadStates failed: reason=%s", safeReason);
      return false;
    }
  }

  // Recursively find a file by name in the directory tree
  private static File findFileRecursive(File dir, String fileName) {
    // Depth-first: at each level the direct child is checked before any subdirectory, and the
    // first match in listFiles order wins.
    if (dir == null || !dir.exists()) return null;
    // Check direct children first
    var direct = new File(dir, fileName);
    if (direct.exists()) return direct;
    // Then recurse into subdirectories
    var children = dir.listFiles();
    if (children != null) {
      for (var child : children) {
        if (child.isDirectory()) {
          var found = findFileRecursive(child, fileName);
          if (found != null) return found;
        }
      }
    }
    return null;
  }

  /**
   * Appends an indented tree with two more spaces per level, marks directories with [DIR] and a
   * trailing slash, and shows file sizes in bytes.
   */
  private static void listAllFiles(File dir, StringBuilder sb, String indent) {
    if (dir == null || !dir.exists()) {
      sb.append(indent).append("(not exists)\n");
      return;
    }
    var files = dir.listFiles();
    // A null listing, for example from an unreadable dir, is shown as "(empty)" like an empty one.
    if (files == null || files.length == 0) {
      sb.append(indent).append("(empty)\n");
      return;
    }
    for (var f : files) {
      if (f.isDirectory()) {
        sb.append(indent).append("[DIR] ").append(f.getName()).append("/\n");
        listAllFiles(f, sb, indent + "  ");
      } else {
        sb.append(indent).append(f.getName()).append(" (").append(f.length()).append(" bytes)\n");
      }
    }
  }

  /**
   * The Unity method name is the enum constant's name and the payload is serialised by Gson.
   */
  private static void sendToGame(MsgType method, Object payload) {
    sendToUnity(method.name(), payload);
  }

  private static void sendJsonToGame(MsgType method, String json) {
    sendJsonToUnity(method.name(), json);
  }

  private static void sendToUnity(String method, Object payload) {
    sendJsonToUnity(method, GSON.toJson(payload));
  }

  /**
   * Every outgoing message ends here as one JSON string sent to the VodkaHandler object.
   */
  private static void sendJsonToUnity(String method, String json) {
    UnityPlayer.UnitySendMessage(SDK_UNITY_OBJECT_NAME, method, json);
  }

  /**
   * Gson writes the fields under the names "status" and "message".
   */
  private static class PcmDumpUploadUnityPayload {
    @SerializedName("status")
    public String status;

    @SerializedName("message")
    public String message;
  }
}
