/*
 * Hosts the Unity player as the main activity and gates messages sent from Java into Unity.
 * onCreate stores the activity in KTDAPI before the Unity setup in super.onCreate. ToUnity drops a
 * message when Unity has no current activity, or once onDestroy has set the private static
 * destroying flag, which nothing here clears. Activity results are also forwarded to FileUtils,
 * and receivers are registered as not exported on API 33 and later.
 */
package com.ixtefen.game;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ixtefen.gmsdkunity.utils.FileUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GarenaGameMainActivity extends UnityPlayerActivity {

  public static boolean IsDestroying() {
    return _IsDestroying;
  }

  // 用于 C# 调用 unity 函数，避免会调用一些已经销毁的类导致崩溃
  public static void ToUnity(final String obj, final String func, final String param) {
    // 未初始化之前不发消息
    if (UnityPlayer.currentActivity == null) {
      return;
    }

    // 判断对象是否正在销毁
    if (IsDestroying()) {
      return;
    }

    UnityPlayer.UnitySendMessage(obj, func, param);
  }

  // ///////////////////////////////
  // 类/实例成员
  // ///////////////////////////////

  private static boolean _IsDestroying = false;

  @Override
  protected void onDestroy() {
    // The flag is set before super.onDestroy, so any ToUnity call made while the player tears down
    // is dropped.
    _IsDestroying = true;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // FileUtils sees every result after the base handling, whatever the request code.
    FileUtils.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // 设置静态单例对象
    KTDAPI.onMainActivityCreate(this);

    super.onCreate(savedInstanceState);
  }

  /**
   * This uses the same not-exported routing as the application class, for receivers registered on
   * the activity context.
   */
  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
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
