/*
 * Gives the login bridge access to the Unity player: the current activity and debug and error
 * logging under one tag. sendToGame serializes a result with Gson and delivers it to the
 * GameObject SdkHandler as a message named after the MsgType constant.
 */
package com.ixtefen.gmsdkunity;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.model.MSDKError;
import com.unity3d.player.UnityPlayer;

/** The login bridge's side of Unity: the running game activity, logs and results for the game. */
public class SdkUnity {
  private static final String TAG = "SdkUnity";
  private static final String SDK_UNITY_OBJECT_NAME = "SdkHandler";
  /**
   * One Gson instance is reused for every message; the JSON keys are the result's field names.
   */
  private static final Gson GSON = new Gson();

  /** The activity Unity runs in, as the engine sets it. */
  public static Activity getGameActivity() {
    return UnityPlayer.currentActivity;
  }

  public static void log(String message) {
    Log.d(TAG, message);
  }

  public static void logError(String message) {
    Log.e(TAG, message);
  }

  public static void logError(MSDKError error) {
    Log.e(TAG, "code: " + error.getCode() + ", message: " + error.getMessage());
  }

  /**
   * Unity invokes the method named after msgType on the GameObject "SdkHandler", with the result
   * as JSON.
   */
  public static void sendToGame(MsgType msgType, BaseResult result) {
    String json = GSON.toJson(result);
    log("sendToGame: " + msgType + " " + json);
    UnityPlayer.UnitySendMessage(SDK_UNITY_OBJECT_NAME, msgType.name(), json);
  }
}
