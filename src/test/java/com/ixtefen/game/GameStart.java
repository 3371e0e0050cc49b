package com.ixtefen.game;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixtefen.gmsdkunity.LoginDelegate;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The program's start under Robolectric (README): launches the game activity through the
 * manifest's launcher intent, then plays the Unity side's part and prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    GarenaGameMainActivity activity = Robolectric.buildActivity(GarenaGameMainActivity.class, launch).setup().get();
    System.out.println("launched " + activity.getComponentName().flattenToShortString());

    System.out.println("_HelloWorld -> " + KTDAPI._HelloWorld("Unity"));
    System.out.println("_IsPackageInstalled(self) -> " + KTDAPI._IsPackageInstalled(app.getPackageName()));
    System.out.println("_GetTotalMem -> " + KTDAPI._GetTotalMem());
    System.out.println("_OpenPlayStore -> " + KTDAPI._OpenPlayStore(app.getPackageName()));
    GarenaGameMainActivity.ToUnity("GameHandler", "OnNativeReady", "{}");

    LoginDelegate login = new LoginDelegate();
    System.out.println("getLoginRecord -> " + login.getLoginRecord());
    login.getAvailableLoginPlatforms();
    login.login("{\"platform\":1}");
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    System.out.println("getLoginRecord -> " + login.getLoginRecord());

    for (String[] message : UnityPlayer.messages) {
      System.out.println("game receives " + message[0] + "." + message[1] + "(" + message[2] + ")");
    }
  }
}
