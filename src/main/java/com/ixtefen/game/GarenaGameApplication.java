/*
 * Sets up the app process: on creation it hands the Application to the SDK's static setter and
 * initializes Firebase. Every receiver registered through either overridden registerReceiver
 * overload is marked not exported on API 33 and later.
 */
package com.ixtefen.game;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

public class GarenaGameApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    com.ixtefen.sdk.android.MSDK.setApplication(this);
    com.google.firebase.FirebaseApp.initializeApp(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // This calls the flags overload, which this class does not override, so it does not recurse.
    // Below API 33 the flag does not exist and the plain overload is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    } else {
      return super.registerReceiver(receiver, filter);
    }
  }

  @Override
  public Intent registerReceiver(
      BroadcastReceiver receiver,
      IntentFilter filter,
      String broadcastPermission,
      Handler scheduler) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return registerReceiver(
          receiver, filter, broadcastPermission, scheduler, RECEIVER_NOT_EXPORTED);
    } else {
      return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }
  }
}
