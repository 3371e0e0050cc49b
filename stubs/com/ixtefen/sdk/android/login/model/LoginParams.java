// Stand-in for the sign-in service's login parameters (the service is not served): the platform
// to log in with.
package com.ixtefen.sdk.android.login.model;

public class LoginParams {
  private final int platform;

  public LoginParams(int platform) {
    this.platform = platform;
  }

  public int getPlatform() {
    return platform;
  }
}
