/*
 * Each test launches the main activity through the package's launcher intent under Robolectric.
 * That makes it the shared bridge target in KTDAPI.MainActivity and UnityPlayer.currentActivity,
 * with an empty UnityPlayer.messages list. The tests then call KTDAPI's static getters and the
 * activity's static ToUnity against Robolectric shadows of system services, and check the results
 * and the recorded messages. The activity class keeps a static destroying flag that outlives each
 * activity. The after-hook resets it, or a test that destroys the activity would make ToUnity drop
 * messages in every later test.
 */
package com.ixtefen.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
  private ActivityController<GarenaGameMainActivity> controller;
  private GarenaGameMainActivity activity;

  @Before
  public void launch() {
    // The message list is static and shared by all tests, so it is cleared before the launch.
    // toUnityForwardsUntilDestroyStarts expects exactly one message after one ToUnity call, so the
    // launch itself must add none.
    UnityPlayer.messages.clear();
    Application app = RuntimeEnvironment.getApplication();
    // Uses the manifest's launcher intent, so the test starts the same activity a user launch
    // would, and the check that the application is GarenaGameApplication depends on the manifest
    // too.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity(GarenaGameMainActivity.class, launch).setup();
    activity = controller.get();
  }

  @After
  public void clearDestroying() throws Exception {
    Field field = GarenaGameMainActivity.class.getDeclaredField("_IsDestroying");
    field.setAccessible(true);
    // The target is null because the field is static; setAccessible is needed because the field is
    // not public.
    field.setBoolean(null, false);
  }

  @Test
  public void appStartsWithLauncherActivityAsBridgeTarget() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof GarenaGameApplication);
    assertSame(activity, KTDAPI.MainActivity);
    assertSame(activity, UnityPlayer.currentActivity);
  }

  @Test
  public void receiversRegisteredByAppAndActivityAreNotExported() {
    // One no-op receiver is enough, since only the registration flags are checked, not delivery.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {}
    };
    Application app = RuntimeEnvironment.getApplication();
    // The four calls cover both registerReceiver overloads on the application and on the activity,
    // none of which passes flags. The loop requires every recorded registration to carry
    // RECEIVER_NOT_EXPORTED anyway.
    app.registerReceiver(receiver, new IntentFilter("a"));
    app.registerReceiver(receiver, new IntentFilter("b"), null, new Handler(Looper.getMainLooper()));
    activity.registerReceiver(receiver, new IntentFilter("c"));
    activity.registerReceiver(receiver, new IntentFilter("d"), null, null);
    // Registrations made through the activity also land in the application shadow's list, which is
    // why it holds all four.
    List<ShadowApplication.Wrapper> registered = shadowOf(app).getRegisteredReceivers();
    assertEquals(4, registered.size());
    for (ShadowApplication.Wrapper wrapper : registered) {
      assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
    }
  }

  @Test
  public void toUnityForwardsUntilDestroyStarts() {
    GarenaGameMainActivity.ToUnity("Handler", "OnEvent", "{}");
    assertEquals(1, UnityPlayer.messages.size());
    assertEquals("OnEvent", UnityPlayer.messages.get(0)[1]);
    assertFalse(GarenaGameMainActivity.IsDestroying());

    // A rotation keeps the same activity, so messages still reach the game.
    Configuration rotated = new Configuration(activity.getResources().getConfiguration());
    rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // configurationChange either recreates or keeps the activity; the assertSame checks prove this
    // activity handles the change itself.
    controller.configurationChange(rotated);
    assertSame(activity, controller.get());
    assertSame(activity, KTDAPI.MainActivity);
    GarenaGameMainActivity.ToUnity("Handler", "OnRotated", "{}");
    assertEquals(2, UnityPlayer.messages.size());
    assertEquals("OnRotated", UnityPlayer.messages.get(1)[1]);

    // Destroying sets the static flag, and from then on ToUnity adds nothing, so the count stays
    // at 2.
    controller.pause().stop().destroy();
    assertTrue(GarenaGameMainActivity.IsDestroying());
    GarenaGameMainActivity.ToUnity("Handler", "OnEvent", "{}");
    assertEquals(2, UnityPlayer.messages.size());
  }

  @Test
  public void memoryStorageAndOperatorGetters() {
    // The shadowed ActivityManager answers with these values, so the getters must pass availMem
    // and totalMem through unchanged.
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    info.availMem = 1000;
    info.totalMem = 4000;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    assertEquals(1000, KTDAPI._GetAvailMem());
    assertEquals(4000, KTDAPI._GetTotalMem());

    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
        .setNetworkOperatorName("Carrier");
    assertEquals("Carrier", KTDAPI._GetNetworkOperatorName());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The arguments are the path, then the total, free and available block counts. The getters
    // report total and available blocks times BLOCK_SIZE (100 and 40 blocks here), never the 50
    // free blocks.
    ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
    assertEquals(100L * ShadowStatFs.BLOCK_SIZE, KTDAPI._GetTotalStorage());
    assertEquals(40L * ShadowStatFs.BLOCK_SIZE, KTDAPI._GetAvailStorage());
    // When storage is not mounted, both getters report 0 rather than reading StatFs.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    assertEquals(0, KTDAPI._GetTotalStorage());
    assertEquals(0, KTDAPI._GetAvailStorage());

    // With no activity set, the memory getters return -1 instead of failing.
    KTDAPI.MainActivity = null;
    assertEquals(-1, KTDAPI._GetAvailMem());
    assertEquals(-1, KTDAPI._GetTotalMem());
  }

  @Test
  public void isPackageInstalled() {
    // The getter returns 1 for an installed package, -1 for an unknown one and 0 for a null name.
    assertEquals(1, KTDAPI._IsPackageInstalled(activity.getPackageName()));
    assertEquals(-1, KTDAPI._IsPackageInstalled("com.example.missing"));
    assertEquals(0, KTDAPI._IsPackageInstalled(null));
  }

  @Test
  public void openPlayStoreFallsBackFromStoreToMarketToWeb() {
    // checkActivities(true) makes starting an activity with no resolving handler fail, so with
    // nothing registered every call returns 0. A blank or null id returns 0 as well.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals(0, KTDAPI._OpenPlayStore("com.example.game"));
    assertEquals(0, KTDAPI._OpenPlayStore("   "));
    assertEquals(0, KTDAPI._OpenPlayStore(null));

    // Handlers are added from least to most preferred, so each call shows the best target
    // available: the web page with no package set, then the market scheme, then the store package
    // itself.
    addViewHandler(new ComponentName("com.example.browser", "Browser"), "https");
    // The surrounding spaces are trimmed before the id goes into the URL.
    assertEquals(1, KTDAPI._OpenPlayStore(" com.example.game "));
    Intent web = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://play.google.com/store/apps/details?id=com.example.game", web.getDataString());
    assertNull(web.getPackage());

    addViewHandler(new ComponentName("com.example.market", "Market"), "market");
    assertEquals(1, KTDAPI._OpenPlayStore("com.example.game"));
    assertEquals("market://details?id=com.example.game",
        shadowOf(activity).getNextStartedActivity().getDataString());

    addViewHandler(new ComponentName("com.android.vending", "Store"), "https");
    assertEquals(1, KTDAPI._OpenPlayStore("com.example.game"));
    assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());

    // Without an activity to start from, the call returns 0 even though handlers exist.
    KTDAPI.MainActivity = null;
    assertEquals(0, KTDAPI._OpenPlayStore("com.example.game"));
  }

  /**
   * The filter carries both BROWSABLE and DEFAULT, so it still matches if the started VIEW intent
   * carries either category. addActivityIfNotPresent lets a test register the same component again
   * without failing.
   */
  private static void addViewHandler(ComponentName component, String scheme) {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    shadowOf(pm).addActivityIfNotPresent(component);
    shadowOf(pm).addIntentFilterForActivity(component, filter);
  }

  @Test
  public void helloWorld() {
    assertEquals("hi - hello world from KTDAPI.java", KTDAPI._HelloWorld("hi"));
  }

  @Test
  public void activityResultsReachFileUtils() {
    ShadowLog.clear();
    Intent pick = new Intent("pick");
    activity.startActivityForResult(pick, 7);
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
    assertTrue(ShadowLog.getLogsForTag("FileUtils").stream()
        .anyMatch(log -> log.type == Log.DEBUG && log.msg.contains("requestCode=7, resultCode=" + Activity.RESULT_OK)));
  }
}
