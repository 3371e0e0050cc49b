// Stand-in for the sign-in service's login listener (the service is not served): hears each
// session status a login passes through, with the error that ended it, if any.
package com.ixtefen.sdk.android.login.listener;

import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.model.MSDKError;

public interface OnLoginListener {
  void onSessionStatusChanged(LoginSessionStatus loginSessionStatus, MSDKError msdkError);
}
