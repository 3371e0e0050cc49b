// Stand-in for the sign-in service's guest account (the service is not served).
package com.ixtefen.sdk.android.login.model;

public class GuestAccount {
  private final String uid;
  private final String password;

  public GuestAccount(String uid, String password) {
    this.uid = uid;
    this.password = password;
  }

  public String getUid() {
    return uid;
  }

  public String getPassword() {
    return password;
  }
}
