/*
 * Each test launches the game activity so the SDK has an activity to work with, then drives the
 * delegate and reads its answers through received(). received() idles the main looper, requires
 * exactly one message for SdkHandler with the expected method, removes it and parses its JSON.
 * Every delegate call that answers asynchronously must therefore be followed by one received()
 * call before the next call. Login state carries over between delegate calls within a test, so
 * logout, restore and record results depend on the earlier logins.
 */
package com.ixtefen.gmsdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.ixtefen.game.GarenaGameMainActivity;
import com.ixtefen.gmsdkunity.model.BaseResult;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Jobs L1-L8: LoginDelegate's calls, answered by the sign-in stand-in, as the game receives them. */
@RunWith(RobolectricTestRunner.class)
public class LoginDelegateTest {
  private final Gson gson = new Gson();
  /**
   * JUnit creates a new test instance per method, so each test starts with a fresh delegate.
   */
  private final LoginDelegate delegate = new LoginDelegate();

  @Before
  public void launch() {
    Robolectric.buildActivity(GarenaGameMainActivity.class).setup();
    UnityPlayer.messages.clear();
  }

  /** Runs what the SDK posted, then reads the one message the game received. */
  private <T extends BaseResult> T received(MsgType type, Class<T> resultClass) {
    // The SDK posts its answers to the main looper, so they only reach the message list after
    // idle.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, UnityPlayer.messages.size());
    // Removing the message lets the next received() call see only later ones, and the size check
    // fails if the SDK sent more than one.
    String[] message = UnityPlayer.messages.remove(0);
    assertEquals("SdkHandler", message[0]);
    assertEquals(type.name(), message[1]);
    // Callers pass BaseResult when only the code or message matters, and a richer result class
    // when they need the login or guest fields.
    return gson.fromJson(message[2], resultClass);
  }

  private LoginDelegate.LoginResult login(String json) {
    delegate.login(json);
    return received(MsgType.OnLogin, LoginDelegate.LoginResult.class);
  }

  @Test
  public void loginByPlatformOrJson() {
    // login(int) takes the platform directly, while login(String) reads it from JSON; both report
    // the platform back in loginPlatform.
    delegate.login(3);
    LoginDelegate.LoginResult byPlatform = received(MsgType.OnLogin, LoginDelegate.LoginResult.class);
    assertEquals(0, byPlatform.resultCode);
    assertEquals(3, byPlatform.loginPlatform);

    // Platform 1 is mapped to a feature class that is absent: plain LoginParams log it in.
    LoginDelegate.LoginResult mapped = login("{\"platform\":1}");
    assertEquals(0, mapped.resultCode);
    assertEquals(1, mapped.loginPlatform);

    // Failures are reported in resultCode, not thrown: platform 7 in JSON answers 102, and empty
    // text answers 2.
    assertEquals(102, login("{\"platform\":7}").resultCode);
    assertEquals(2, login("").resultCode);
  }

  @Test
  public void logoutAndLogoutDirectly() {
    delegate.login(5);
    received(MsgType.OnLogin, BaseResult.class);
    delegate.logout();
    assertEquals(0, received(MsgType.OnLogout, BaseResult.class).resultCode);
    // A second logout with no session left answers -2 instead of 0.
    delegate.logout();
    assertEquals(-2, received(MsgType.OnLogout, BaseResult.class).resultCode);

    delegate.login(5);
    received(MsgType.OnLogin, BaseResult.class);
    // logoutDirectly sends nothing to the game, even after idle, yet it clears the record.
    delegate.logoutDirectly();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(UnityPlayer.messages.isEmpty());
    // getLoginRecord returns the text "null", not a Java null, when there is no session.
    assertEquals("null", delegate.getLoginRecord());
  }

  @Test
  public void restoreLogin() {
    // Before any login, restore answers 103. After one, it answers 0 with the openId in message
    // and the same access token.
    delegate.restoreLogin();
    assertEquals(103, received(MsgType.OnRestoreLogin, BaseResult.class).resultCode);

    LoginDelegate.LoginResult login = login("{\"platform\":13}");
    delegate.restoreLogin();
    LoginDelegate.LoginResult restored = received(MsgType.OnRestoreLogin, LoginDelegate.LoginResult.class);
    assertEquals(0, restored.resultCode);
    assertEquals(login.openId, restored.message);
    assertEquals(login.accessToken, restored.accessToken);
  }

  @Test
  public void getLoginRecord() {
    assertEquals("null", delegate.getLoginRecord());
    LoginDelegate.LoginResult login = login("{\"platform\":1}");
    LoginDelegate.LoginResult record =
        gson.fromJson(delegate.getLoginRecord(), LoginDelegate.LoginResult.class);
    assertEquals(login.openId, record.openId);
    assertEquals(login.expiryTimeInSeconds, record.expiryTimeInSeconds);
  }

  @Test
  public void guestAccount() {
    // Before a save, there is no guest account and the find-back result has no uid. The save
    // echoes the uid in message, and an empty uid answers 2.
    assertFalse(delegate.hasGuestAccount());
    delegate.findBackGuest();
    assertNull(received(MsgType.OnFindBackGuestResult, LoginDelegate.OnFindBackGuestResult.class).uid);

    delegate.saveGuest("guest-1", "secret");
    assertEquals("guest-1", received(MsgType.OnSaveGuestResult, BaseResult.class).message);
    assertTrue(delegate.hasGuestAccount());
    assertEquals("guest-1", delegate.getGuestUID());
    assertEquals("secret", delegate.getGuestPassword());
    delegate.findBackGuest();
    LoginDelegate.OnFindBackGuestResult found =
        received(MsgType.OnFindBackGuestResult, LoginDelegate.OnFindBackGuestResult.class);
    assertEquals("guest-1", found.uid);
    assertEquals("secret", found.password);

    delegate.saveGuest("", "secret");
    assertEquals(2, received(MsgType.OnSaveGuestResult, BaseResult.class).resultCode);
  }

  @Test
  public void availableLoginPlatforms() {
    delegate.getAvailableLoginPlatforms();
    // The platforms arrive in this order, and only these four.
    assertEquals(
        Arrays.asList(1, 3, 5, 13),
        received(MsgType.OnGetAvailableLoginPlatforms,
            LoginDelegate.GetAvailableLoginPlatformsResult.class).platforms);
  }

  @Test
  public void serverRecommendation() {
    // zh with TW recommends region TW, en with US recommends SG, and an empty region answers 2.
    delegate.getServerRecommendation("zh", "TW");
    assertEquals("TW", received(MsgType.GetServerRecommendationResult,
        LoginDelegate.OnGetServerRecommendationResult.class).data.region);
    delegate.getServerRecommendation("en", "US");
    assertEquals("SG", received(MsgType.GetServerRecommendationResult,
        LoginDelegate.OnGetServerRecommendationResult.class).data.region);
    delegate.getServerRecommendation("en", "");
    assertEquals(2, received(MsgType.GetServerRecommendationResult, BaseResult.class).resultCode);
  }

  @Test
  public void playGamesCallsWithoutFeatureClass() {
    // Each of the three Play Games calls sends nothing to the game and logs one SdkUnity line
    // naming features.PlayGamesRecall, so the count is exactly 3.
    ShadowLog.clear();
    delegate.savePlayGamesToken();
    delegate.checkPlayGamesSignInState();
    delegate.recallPlayGamesLogin();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(UnityPlayer.messages.isEmpty());
    assertEquals(3, ShadowLog.getLogsForTag("SdkUnity").stream()
        .filter(log -> log.msg.contains("features.PlayGamesRecall")).count());
  }
}
