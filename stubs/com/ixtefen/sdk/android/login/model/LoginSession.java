// Stand-in for the sign-in service's login session (the service is not served): the token of the
// account logged in on this device.
package com.ixtefen.sdk.android.login.model;

public class LoginSession {
  private final LoginToken token;

  public LoginSession(LoginToken token) {
    this.token = token;
  }

  public LoginToken getToken() {
    return token;
  }
}
