// Stand-in for the sign-in service's login errors (the service is not served).
package com.ixtefen.sdk.android.login.api;

import com.ixtefen.sdk.android.model.MSDKError;

public final class LoginError {
  public static final MSDKError INVALID_TOKEN = new MSDKError(101, "Invalid token");
  public static final MSDKError PLATFORM_NOT_SUPPORTED =
      new MSDKError(102, "Login platform not supported");
  public static final MSDKError NO_SESSION = new MSDKError(103, "No login session to restore");
}
