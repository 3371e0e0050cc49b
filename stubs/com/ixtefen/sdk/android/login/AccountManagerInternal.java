// Stand-in for the sign-in service's account store (the service is not served): keeps the session
// (its token), the guest account and this device's id in the app's SharedPreferences.
package com.ixtefen.sdk.android.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.login.model.LoginSession;
import com.ixtefen.sdk.android.login.model.LoginToken;

import java.util.UUID;

public class AccountManagerInternal {
  private static final String PREFS_NAME = "com.ixtefen.sdk.android.login";
  private static final String KEY_SESSION_TOKEN = "session_token";
  private static final String KEY_DEVICE_ID = "device_id";
  static final String KEY_GUEST_UID = "guest_uid";
  static final String KEY_GUEST_PASSWORD = "guest_password";
  private static final Gson GSON = new Gson();

  static SharedPreferences prefs() {
    return MSDK.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** The session of the account logged in on this device, or null. */
  public static LoginSession getActiveSession() {
    String json = prefs().getString(KEY_SESSION_TOKEN, null);
    return json == null ? null : new LoginSession(GSON.fromJson(json, LoginToken.class));
  }

  static void openSession(LoginToken token) {
    prefs().edit().putString(KEY_SESSION_TOKEN, GSON.toJson(token)).apply();
  }

  /** Returns whether there was a session to close. */
  static boolean closeSession() {
    boolean hadSession = prefs().contains(KEY_SESSION_TOKEN);
    prefs().edit().remove(KEY_SESSION_TOKEN).apply();
    return hadSession;
  }

  /** A random id made on first use, which gives each platform's account on this device its open id. */
  static String getDeviceId() {
    String deviceId = prefs().getString(KEY_DEVICE_ID, null);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      prefs().edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }
    return deviceId;
  }
}
