// Stand-in for the sign-in service's login token (the service is not served). issue() builds it
// from the login's input: the open id from the platform and the device, the access token from the
// open id, the time and a fresh nonce.
package com.ixtefen.sdk.android.login.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class LoginToken {
  private static final long LIFETIME_SECONDS = 7 * 24 * 3600L;

  private int originalPlatform;
  private String openId;
  private String accessToken;
  private int loginPlatform;
  private int primaryPlatform;
  private long expiryTimeInSeconds;

  public static LoginToken issue(int platform, String deviceId) {
    long now = System.currentTimeMillis() / 1000;
    LoginToken token = new LoginToken();
    token.originalPlatform = platform;
    token.loginPlatform = platform;
    token.primaryPlatform = platform;
    token.openId = sha256Hex(platform + ":" + deviceId).substring(0, 32);
    token.accessToken = sha256Hex(token.openId + ":" + now + ":" + UUID.randomUUID());
    token.expiryTimeInSeconds = now + LIFETIME_SECONDS;
    return token;
  }

  private static String sha256Hex(String text) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getOriginalPlatform() {
    return originalPlatform;
  }

  public String getOpenId() {
    return openId;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public int getLoginPlatform() {
    return loginPlatform;
  }

  public int getPrimaryPlatform() {
    return primaryPlatform;
  }

  public long getExpiryTimeInSeconds() {
    return expiryTimeInSeconds;
  }
}
