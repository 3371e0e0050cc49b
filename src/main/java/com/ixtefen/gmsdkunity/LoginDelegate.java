/*
 * Bridges the game to the SDK's account APIs. Each asynchronous result is packed into a BaseResult
 * subclass and sent to the game through SdkUnity.sendToGame with a message type. A single
 * AccountManager is created lazily and shared by the account calls, with this delegate as its
 * login listener, so login results arrive through onSessionStatusChanged rather than a per-call
 * callback. Login parameters arrive as JSON and become LoginParams through reflection on optional
 * per-platform classes; the Play Games recall hooks are reached the same way.
 */
package com.ixtefen.gmsdkunity;

import android.text.TextUtils;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.Callback;
import com.ixtefen.sdk.android.Result;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.LoginLocationManager;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.GuestAccount;
import com.ixtefen.sdk.android.login.model.LoginParams;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.model.LoginToken;
import com.ixtefen.sdk.android.login.model.RecommendedServerInfo;
import com.ixtefen.sdk.android.model.MSDKError;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class LoginDelegate implements OnLoginListener {
  /**
   * The field is volatile so the double-checked creation in getAccountManager publishes a fully
   * built instance to other threads.
   */
  private static volatile AccountManager accountManager = null;

  /**
   * One Gson instance serves both parsing login JSON and serializing the login record.
   */
  private static Gson gson = new Gson();

  public static class LoginResult extends BaseResult {
    public int originalPlatform;
    public String openId;

    public String accessToken;

    public int loginPlatform;

    public int primaryPlatform;

    public long expiryTimeInSeconds;

    /**
     * A null token leaves every field at its default of 0 or null.
     */
    public void setData(LoginToken loginToken) {
      if (loginToken != null) {
        this.originalPlatform = loginToken.getOriginalPlatform();
        this.openId = loginToken.getOpenId();
        this.accessToken = loginToken.getAccessToken();
        this.loginPlatform = loginToken.getLoginPlatform();
        this.primaryPlatform = loginToken.getPrimaryPlatform();
        this.expiryTimeInSeconds = loginToken.getExpiryTimeInSeconds();
      }
    }
  }

  /**
   * Double-checked locking on AccountManager.class builds the manager once, from whatever
   * SdkUnity.getGameActivity returns at the first call. The game activity must therefore exist
   * before any account call.
   */
  public static AccountManager getAccountManager() {
    if (accountManager == null) {
      synchronized (AccountManager.class) {
        if (accountManager == null) {
          accountManager = new AccountManager(SdkUnity.getGameActivity());
        }
      }
    }
    return accountManager;
  }

  public String getLoginRecord() {
    LoginToken loginToken = AccountManager.getLastLoginRecord();

    // With no stored record the token is null, and Gson serializes it as the string "null".
    return gson.toJson(loginToken);
  }

  public void login(int platform) {
    // Passing this as listener means the outcome is reported by onSessionStatusChanged, not here.
    getAccountManager().login(platform, this);
  }

  public void login(String loginParamsJson) {
    SdkUnity.log("login() called with: loginParamsJson = [" + loginParamsJson + "]");
    LoginParams loginParams = parseLoginParams(loginParamsJson);
    getAccountManager().login(loginParams, this);
  }

  public static LoginParams parseLoginParams(String loginParamsJson) {
    CompatibleLoginParams compatibleLoginParams =
        gson.fromJson(loginParamsJson, CompatibleLoginParams.class);
    // Gson returns null for null or empty JSON, and this method then returns null instead of
    // parameters.
    if (compatibleLoginParams == null) {
      SdkUnity.logError("loginParams is null");
      return null;
    }

    String className = "";
    // Only four platform codes map to feature classes. Any other code keeps the empty class name
    // and skips reflection.
    switch (compatibleLoginParams.platform) {
      case 1:
        className = "com.ixtefen.gmsdkunity.features.GarenaLogin";
        break;
      case 13:
        className = "com.ixtefen.gmsdkunity.features.EmailLogin";
        break;
      case 3:
        className = "com.ixtefen.gmsdkunity.features.FacebookLogin";
        break;
      case 5:
        className = "com.ixtefen.gmsdkunity.features.VKLogin";
        break;
    }
    LoginParams loginParams = null;
    if (!TextUtils.isEmpty(className)) {
      try {
        // Each class must expose a public static getLoginParams(CompatibleLoginParams). If the
        // class is missing from the build, or the call fails, the error is only logged and the
        // fallback below applies.
        Class<?> cls = Class.forName(className);
        Method method =
            cls.getMethod("getLoginParams", CompatibleLoginParams.class);

        loginParams = (LoginParams) method.invoke(null, compatibleLoginParams);
      } catch (ClassNotFoundException e) {
        SdkUnity.logError("LoginDelegate.login(): Class.forName not found");
      } catch (Exception e) {
        SdkUnity.logError("LoginDelegate.login(): invoke getLoginParams error, " + loginParamsJson);
      }
    }
    if (loginParams == null) {
      // Fallback: LoginParams built from the platform code alone. For example, platform 7 has no
      // class and gets new LoginParams(7).
      loginParams = new LoginParams(compatibleLoginParams.platform);
    }
    return loginParams;
  }

  public void logoutDirectly() {
    SdkUnity.log("logoutDirectly() called");
    getAccountManager().logoutDirectly();
  }

  public void logout() {
    getAccountManager()
        .logout(
            isSuccess -> {
              BaseResult result = new BaseResult();
              // Logout reports 0 on success and -2 on failure, with no message text.
              result.resultCode = isSuccess ? 0 : -2;

              SdkUnity.sendToGame(MsgType.OnLogout, result);
            });
  }

  /** 恢复上次登录的会话，结果通过 {@link MsgType#OnRestoreLogin} 发送给游戏。 */
  public void restoreLogin() {
    SdkUnity.log("restoreLogin() called in thread : " + Thread.currentThread().getName());
    getAccountManager()
        .restoreLogin(
            result -> {
              LoginResult loginResult = new LoginResult();
              if (result.isSuccess()) {
                // The success message comes from the SDK, and the token fields are then filled
                // from the last login record.
                loginResult.message = result.unwrap();
                LoginToken loginToken = AccountManager.getLastLoginRecord();
                if (loginToken != null) {
                  loginResult.setData(loginToken);
                } else {
                  loginResult.message = "restoreLogin success but get login record failed";
                }
              } else {
                loginResult.setMSDKError(result.getErrorInfo());
              }

              SdkUnity.sendToGame(MsgType.OnRestoreLogin, loginResult);
            });
  }

  @Override
  public void onSessionStatusChanged(LoginSessionStatus loginSessionStatus, MSDKError msdkError) {
    SdkUnity.log("Session status: " + loginSessionStatus);
    // 在获取到LoginSession之后，监听LoginSession，获取登录结果
    if (loginSessionStatus != LoginSessionStatus.CREATED
        && loginSessionStatus != LoginSessionStatus.OPENING
        && loginSessionStatus != LoginSessionStatus.CLOSED) {
      LoginResult loginResult = new LoginResult();
      // An SDK error takes precedence over checking whether the user is logged in.
      if (msdkError != null) {
        SdkUnity.logError("login error:" + msdkError.getMessage());
        loginResult.setMSDKError(msdkError);
      } else {
        if (AccountManager.isLoggedIn()) {
          SdkUnity.log("Login Success. Game can send the token to game server");
          LoginToken loginToken = AccountManager.getLastLoginRecord();
          if (loginToken != null) {
            loginResult.setData(loginToken);
          } else {
            loginResult.message = "login success but get login record failed";
          }
        } else {
          // A final status while not logged in is reported as -2, with the status named in the
          // message.
          loginResult.resultCode = -2;
          loginResult.message =
              "LoginSessionStatus is " + loginSessionStatus + ", but AccountManager.isLoggedIn()= false ";
        }
      }
      SdkUnity.sendToGame(MsgType.OnLogin, loginResult);
    }
  }

  public static class OnGetServerRecommendationResult extends BaseResult {
    public RecommendedServerInfo data;
  }

  /**
   * @param language eg: "zh"
   * @param country eg: "TW"
   */
  public void getServerRecommendation(String language, String country) {
    // The locale is built from the two codes as given, for example "zh" and "TW".
    LoginLocationManager.getRecommendedServer(
        SdkUnity.getGameActivity(),
        new Locale(language, country),
        new Callback<RecommendedServerInfo>() {
          @Override
          public void onResult(Result<RecommendedServerInfo> result) {
            OnGetServerRecommendationResult recommendationResult =
                new OnGetServerRecommendationResult();
            if (result.isSuccess()) {
              recommendationResult.data = result.unwrap();
            } else {
              MSDKError error = result.getErrorInfo();
              SdkUnity.logError(error);
              recommendationResult.setMSDKError(error);
            }
            SdkUnity.sendToGame(MsgType.GetServerRecommendationResult, recommendationResult);
          }
        });
  }

  public void deleteGuest() {
    getAccountManager().deleteGuest();
  }

  public boolean hasGuestAccount() {
    AccountManager accountManager = new AccountManager(SdkUnity.getGameActivity());
    return accountManager.hasGuestAccount();
  }

  public void saveGuest(String uid, String password) {
    GuestAccount guestAccount = new GuestAccount(uid, password);
    getAccountManager()
        .saveGuest(
            guestAccount,
            result -> {
              BaseResult saveGuestResult = new BaseResult();
              if (result.isSuccess()) {
                saveGuestResult.message = result.unwrap();
              } else {
                saveGuestResult.setMSDKError(result.getErrorInfo());
              }
              SdkUnity.sendToGame(MsgType.OnSaveGuestResult, saveGuestResult);
            });
  }

  public String getGuestUID() {
    return getAccountManager().getGuestUID();
  }

  public String getGuestPassword() {
    return getAccountManager().getGuestPassword();
  }

  public static class OnFindBackGuestResult extends BaseResult {
    public String uid;
    public String password;
  }

  public void findBackGuest() {
    getAccountManager()
        .findBackGuest(
            result -> {
              OnFindBackGuestResult findBackGuestResult = new OnFindBackGuestResult();
              if (result.isSuccess()) {
                // On success a null account still reports 0, with uid and password left null.
                findBackGuestResult.resultCode = 0;
                GuestAccount guestAccount = result.unwrap();
                if (guestAccount != null) {
                  findBackGuestResult.uid = guestAccount.getUid();
                  findBackGuestResult.password = guestAccount.getPassword();
                }
              } else {
                findBackGuestResult.setMSDKError(result.getErrorInfo());
              }
              SdkUnity.sendToGame(MsgType.OnFindBackGuestResult, findBackGuestResult);
            });
  }

  public static class GetAvailableLoginPlatformsResult extends BaseResult {
    public List<Integer> platforms;
  }

  public void getAvailableLoginPlatforms() {
    getAccountManager()
        .getAvailableLoginPlatforms(
            result -> {
              GetAvailableLoginPlatformsResult availableLoginPlatformsResult =
                  new GetAvailableLoginPlatformsResult();
              if (result.isSuccess()) {
                availableLoginPlatformsResult.platforms = result.unwrap();
              } else {
                availableLoginPlatformsResult.setMSDKError(result.getErrorInfo());
              }
              SdkUnity.sendToGame(
                  MsgType.OnGetAvailableLoginPlatforms, availableLoginPlatformsResult);
            });
  }

  /**
   * This class is the Gson target for the game's login JSON. Field names must match the JSON keys,
   * and absent keys stay at their defaults.
   */
  public static class CompatibleLoginParams {
    public int platform;
    public boolean shouldShowConnect;

    public String pageTitle;
    public List<Integer> androidVkPermissions;

    public List<Integer> androidFacebookPermissions;
  }

  /**
   * Calls a public no-argument static method on the PlayGamesRecall class by name. Every failure
   * is only logged, and the game receives no message here.
   */
  private static void invokeStaticMethod(String methodName) {
    try {
      Class<?> playGamesRecallClass = Class.forName("com.ixtefen.gmsdkunity.features.PlayGamesRecall");
      Method staticMethod = playGamesRecallClass.getMethod(methodName);
      staticMethod.invoke(null);
    } catch (ClassNotFoundException e) {
      SdkUnity.log(e.getMessage());
    } catch (NoSuchMethodException e) {
      SdkUnity.log(e.getMessage());
    } catch (Exception e) {
      SdkUnity.log(e.getMessage());
    }
  }

  /**
   * The three Play Games hooks return nothing here; any result they send comes from
   * PlayGamesRecall itself.
   */
  public void savePlayGamesToken() {
    invokeStaticMethod("savePlayGamesToken");
  }

  public void checkPlayGamesSignInState() {
    invokeStaticMethod("checkPlayGamesSignInState");
  }

  public void recallPlayGamesLogin() {
    invokeStaticMethod("recallPlayGamesLogin");
  }
}
