// Stand-in for the sign-in service's account manager (the service is not served). It signs in on
// the device itself: a login of a platform it offers opens a session whose token is built from the
// platform and the device; statuses and results reach the caller later, on the main looper, as the
// service's would. The session and the guest account stay on the device (AccountManagerInternal).
package com.ixtefen.sdk.android.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.api.LoginError;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.listener.OnLogoutListener;
import com.ixtefen.sdk.android.login.model.GuestAccount;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSession;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.model.CommonError;

import java.util.Arrays;
import java.util.List;

public class AccountManager {
  /** The platforms this service signs in with. */
  private static final List<Integer> PLATFORMS = Arrays.asList(1, 3, 5, 13);

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private OnLoginListener loginListener;

  /** The activity would host a platform's sign-in screens; this service shows none. */
  public AccountManager(Activity activity) {}

  public static LoginToken getLastLoginRecord() {
    LoginSession session = AccountManagerInternal.getActiveSession();
    return session == null ? null : session.getToken();
  }

  public static boolean isLoggedIn() {
    return AccountManagerInternal.getActiveSession() != null;
  }

  public void login(int platform, OnLoginListener listener) {
    login(new LoginParams(platform), listener);
  }

  public void login(LoginParams loginParams, OnLoginListener listener) {
    loginListener = listener;
    mainHandler.post(
        () -> {
          listener.onSessionStatusChanged(LoginSessionStatus.CREATED, null);
          if (loginParams == null) {
            listener.onSessionStatusChanged(LoginSessionStatus.OPEN_FAILED, CommonError.INVALID_PARAMETERS);
            return;
          }
          if (!PLATFORMS.contains(loginParams.getPlatform())) {
            listener.onSessionStatusChanged(
                LoginSessionStatus.OPEN_FAILED, LoginError.PLATFORM_NOT_SUPPORTED);
            return;
          }
          listener.onSessionStatusChanged(LoginSessionStatus.OPENING, null);
          AccountManagerInternal.openSession(
              LoginToken.issue(loginParams.getPlatform(), AccountManagerInternal.getDeviceId()));
          listener.onSessionStatusChanged(LoginSessionStatus.OPENED, null);
        });
  }

  public void logoutDirectly() {
    if (AccountManagerInternal.closeSession() && loginListener != null) {
      loginListener.onSessionStatusChanged(LoginSessionStatus.CLOSED, null);
    }
  }

  public void logout(OnLogoutListener listener) {
    mainHandler.post(
        () -> {
          boolean closed = AccountManagerInternal.closeSession();
          if (closed && loginListener != null) {
            loginListener.onSessionStatusChanged(LoginSessionStatus.CLOSED, null);
          }
          listener.onLogout(closed);
        });
  }

  /** Reopens the session kept on the device while its token lasts; the result is its open id. */
  public void restoreLogin(Callback<String> callback) {
    mainHandler.post(
        () -> {
          LoginToken token = getLastLoginRecord();
          if (token == null) {
            callback.onResult(new Result.Failure<>(LoginError.NO_SESSION));
          } else if (token.getExpiryTimeInSeconds() <= System.currentTimeMillis() / 1000) {
            AccountManagerInternal.closeSession();
            callback.onResult(new Result.Failure<>(LoginError.INVALID_TOKEN));
          } else {
            callback.onResult(new Result.Success<>(token.getOpenId()));
          }
        });
  }

  public boolean hasGuestAccount() {
    return getGuestUID() != null;
  }

  public String getGuestUID() {
    return AccountManagerInternal.prefs().getString(AccountManagerInternal.KEY_GUEST_UID, null);
  }

  public String getGuestPassword() {
    return AccountManagerInternal.prefs().getString(AccountManagerInternal.KEY_GUEST_PASSWORD, null);
  }

  /** Keeps the account on the device; the result is its uid. */
  public void saveGuest(GuestAccount guestAccount, Callback<String> callback) {
    mainHandler.post(
        () -> {
          if (guestAccount.getUid() == null || guestAccount.getUid().isEmpty()) {
            callback.onResult(new Result.Failure<>(CommonError.INVALID_PARAMETERS));
            return;
          }
          AccountManagerInternal.prefs()
              .edit()
              .putString(AccountManagerInternal.KEY_GUEST_UID, guestAccount.getUid())
              .putString(AccountManagerInternal.KEY_GUEST_PASSWORD, guestAccount.getPassword())
              .apply();
          callback.onResult(new Result.Success<>(guestAccount.getUid()));
        });
  }

  /** The guest account kept on the device, or a success with null when there is none. */
  public void findBackGuest(Callback<GuestAccount> callback) {
    mainHandler.post(
        () -> {
          String uid = getGuestUID();
          callback.onResult(
              new Result.Success<>(uid == null ? null : new GuestAccount(uid, getGuestPassword())));
        });
  }

  public void deleteGuest() {
    AccountManagerInternal.prefs()
        .edit()
        .remove(AccountManagerInternal.KEY_GUEST_UID)
        .remove(AccountManagerInternal.KEY_GUEST_PASSWORD)
        .apply();
  }

  public void getAvailableLoginPlatforms(Callback<List<Integer>> callback) {
    mainHandler.post(() -> callback.onResult(new Result.Success<>(PLATFORMS)));
  }
}
