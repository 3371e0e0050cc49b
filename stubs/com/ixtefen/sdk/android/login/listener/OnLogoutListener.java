// Stand-in for the sign-in service's logout listener (the service is not served).
package com.ixtefen.sdk.android.login.listener;

public interface OnLogoutListener {
  void onLogout(boolean isSuccess);
}
