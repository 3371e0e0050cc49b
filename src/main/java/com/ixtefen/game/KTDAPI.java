/*
 * Static helpers answer device and store queries with plain numbers and strings. Each helper reads
 * the activity stored by onMainActivityCreate, so they depend on the main activity having been
 * created first. Opening the store tries three intents in turn through _StartActivity and stops at
 * the first that starts.
 */
package com.ixtefen.game;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class KTDAPI {
  private static final String TAG = "KTDAPI";
  private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

  // 创建单例对象
  public static GarenaGameMainActivity MainActivity;

  public static void onMainActivityCreate(GarenaGameMainActivity activity) {
    MainActivity = activity;
  }

  public static String _HelloWorld(String word) {
    return word + " - hello world from KTDAPI.java";
  }

  // 检查应用是否已安装
  public static int _IsPackageInstalled(String packageName) {
    // Returns 1 when the package manager finds the name and -1 when it reports the name unknown.
    // It returns 0 for a null name or any other runtime failure.
    if (packageName == null) {
      return 0;
    }

    PackageManager pm = MainActivity.getPackageManager();
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      return 1;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    } catch (RuntimeException e) {
      return 0;
    }
  }

  // 应用商店打开
  public static int _OpenPlayStore(String webLink) {
    if (MainActivity == null) {
      return 0;
    }

    if (webLink == null) {
      return 0;
    }

    // The argument is used as a package id after trimming. For example, " com.example.app "
    // becomes id=com.example.app in both URLs.
    final String packageName = webLink.trim();
    if (packageName.length() == 0) {
      return 0;
    }

    final String playStoreHttpUrl = "https://play.google.com/store/apps/details?id=" + packageName;
    final String playStoreMarketUrl = "market://details?id=" + packageName;

    // The order is: the https link pinned to the Play Store app, then the market scheme with any
    // handler, then the https link with any handler such as a browser. The method returns 0 only
    // if all three throw.
    if (_StartActivity(playStoreHttpUrl, GOOGLE_PLAY_PACKAGE, "google-play-https")) {
      return 1;
    }

    if (_StartActivity(playStoreMarketUrl, null, "market")) {
      return 1;
    }

    if (_StartActivity(playStoreHttpUrl, null, "web-fallback")) {
      return 1;
    }

    return 0;
  }

  /**
   * Returns true once startActivity returns without throwing. A missing handler or any other
   * runtime exception is logged with the source label and becomes false, so the caller moves on to
   * the next option.
   */
  private static boolean _StartActivity(String url, String packageName, String source) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // BROWSABLE limits matches to activities that accept links opened from a browser.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);

      // A null or empty package leaves the intent open to any app that handles the URL.
      if (packageName != null && packageName.length() > 0) {
        intent.setPackage(packageName);
      }

      MainActivity.startActivity(intent);
      Log.i(
          TAG,
          "_OpenPlayStore startActivity success, source="
              + source
              + ", url="
              + url
              + ", package="
              + packageName);
      return true;
    } catch (ActivityNotFoundException e) {
      Log.w(
          TAG,
          "_OpenPlayStore activity not found, source="
              + source
              + ", url="
              + url
              + ", package="
              + packageName,
          e);
      return false;
    } catch (RuntimeException e) {
      Log.w(
          TAG,
          "_OpenPlayStore startActivity failed, source="
              + source
              + ", url="
              + url
              + ", package="
              + packageName,
          e);
      return false;
    }
  }

  // 可用内存
  public static long _GetAvailMem() {
    long result = -1;
    try {
      // Any exception, including one from a null activity, leaves the -1 sentinel in place.
      ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(info);
      result = info.availMem;
    } catch (Exception ex) {
    }

    return result;
  }

  // 总内存
  public static long _GetTotalMem() {
    long result = -1;
    try {
      ActivityManager am = (ActivityManager) MainActivity.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(info);
      result = info.totalMem;
    } catch (Exception ex) {
    }

    return result;
  }

  public static String _GetNetworkOperatorName() {
    // The result starts empty, so the caller gets an empty string when the telephony service is
    // absent.
    String result = "";
    TelephonyManager telephonyManager =
        (TelephonyManager) MainActivity.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      result = telephonyManager.getNetworkOperatorName();
    }
    return result;
  }

  public static long _GetTotalStorage() {

    String state = Environment.getExternalStorageState();

    // Both storage helpers return 0 unless external storage is mounted.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      File sdcardDir = Environment.getExternalStorageDirectory();
      StatFs statFs = new StatFs(sdcardDir.getPath());
      long blockSize = statFs.getBlockSizeLong();
      long blockCount = statFs.getBlockCountLong();

      // Total bytes are block size times block count. For example, 4096-byte blocks times
      // 1,000,000 blocks give 4,096,000,000 bytes, which needs a long.
      return blockSize * blockCount;
    } else {

      return 0;
    }
  }

  public static long _GetAvailStorage() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      File sdcardDir = Environment.getExternalStorageDirectory();
      StatFs statFs = new StatFs(sdcardDir.getPath());

      // This counts only blocks available to the app, so the value can be lower than the
      // filesystem's free-block figure.
      return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    } else {
      return 0;
    }
  }
}
