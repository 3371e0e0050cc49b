/*
 * Logs every activity result it receives and always returns false, so it never claims a result as
 * its own.
 */
package com.ixtefen.gmsdkunity.utils;

import android.content.Intent;
import android.util.Log;

public class FileUtils {
  private static final String TAG = "FileUtils";

  /** Returns whether the result answered a request of FileUtils' own; none is started here. */
  public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    return false;
  }
}
