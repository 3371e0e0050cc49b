/*
 * Calls three SDK Kotlin extensions from Java through their file-level Kt classes. The tests cover
 * calendar-day comparison in the local time zone, URL parameter encoding, and the mutable
 * PendingIntent flag, which depends on Build.VERSION.SDK_INT.
 */
package com.ixtefen.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.os.Build;

import com.ixtefen.sdk.android.exts.CommonExtsKt;
import com.ixtefen.sdk.android.exts.PendingIntentExtsKt;
import com.ixtefen.sdk.android.model.PendingIntentFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** The extension rules the SDK jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtsTest {
  /**
   * Calendar months start at zero. Only the minute is set, so seconds and milliseconds keep the
   * current time's values, which leaves every result within its hour.
   */
  private static long time(int year, int month, int day, int hour) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month, day, hour, 0);
    return calendar.getTimeInMillis();
  }

  @Test
  public void sameDayIsTheSameLocalCalendarDay() {
    // Midnight and 23:00 of one day match. 23:00 and the next midnight differ despite being an
    // hour apart, and the same date in two years differs.
    assertTrue(CommonExtsKt.isSameDay(time(2024, 2, 5, 0), time(2024, 2, 5, 23)));
    assertFalse(CommonExtsKt.isSameDay(time(2024, 2, 5, 23), time(2024, 2, 6, 0)));
    assertFalse(CommonExtsKt.isSameDay(time(2023, 2, 5, 12), time(2024, 2, 5, 12)));
  }

  @Test
  public void urlParamsAreEncodedAndJoined() {
    Map<String, String> params = new LinkedHashMap<>();
    // A space becomes "+", "&" becomes "%26", and an empty value still gives "empty=".
    // LinkedHashMap keeps the order in which pairs are joined.
    params.put("open_id", "a b&c");
    params.put("empty", "");
    assertEquals("open_id=a+b%26c&empty=", CommonExtsKt.toUrlParams(params));
  }

  @Test
  public void mutableFlagFromAndroid12On() {
    int sdk = Build.VERSION.SDK_INT;
    try {
      // At the Robolectric default level, FLAG_MUTABLE is added. Setting SDK_INT to R drops it and
      // leaves only UPDATE_CURRENT.
      assertEquals(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
          PendingIntentExtsKt.toMutable(PendingIntentFlag.UPDATE_CURRENT));
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
      assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, PendingIntentExtsKt.toMutable(PendingIntentFlag.UPDATE_CURRENT));
    } finally {
      // SDK_INT is a static that other tests read, so it is restored even when an assertion fails.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
