/*
 * Calls FirebaseCrashlyticsManager against the Firebase Crashlytics and Analytics instances the
 * app initialized at startup. The first test checks the collection flags and user properties, then
 * waits for Crashlytics to write user id, log, keys and event into its open-session files. The
 * second test swaps in an application whose resources report no google_app_id. This shows that the
 * debug setting decides whether the failing Firebase setup throws or is only logged. The
 * after-hook turns debug off again, because the config is shared.
 */
package com.ixtefen.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtefen.sdk.android.analytics.firebase.crashlytics.FirebaseCrashlyticsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** S1: the Crashlytics manager's calls reach the real Firebase Crashlytics the app starts. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseCrashlyticsManagerTest {
  private static final String AD_SIGNALS = FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS;

  @After
  public void debugOff() {
    MSDK.getConfigs().setEnableDebug(false);
  }

  @Test
  public void callsReachCrashlytics() throws Exception {
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(MSDK.getApplication());
    FirebaseCrashlyticsManager.enable();
    assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
    // enable() without an argument sets the ad-personalization property to "false", while
    // enable(true) sets it to "true" and turns on analytics collection.
    assertEquals("false", analytics.userProperties.get(AD_SIGNALS));
    FirebaseCrashlyticsManager.enable(true);
    assertEquals("true", analytics.userProperties.get(AD_SIGNALS));
    assertTrue(analytics.collectionEnabled);
    FirebaseCrashlyticsManager.disable();
    assertFalse(crashlytics.isCrashlyticsCollectionEnabled());

    // Event files are counted first, so the later check proves exactly one new event. The null
    // exception adds none, and the IllegalStateException adds one.
    int events = sessionFiles("event").length;
    FirebaseCrashlyticsManager.setUserId("player-1");
    // An empty log message is not written; the manager logs an MSDK line instead, which the last
    // assertion checks.
    FirebaseCrashlyticsManager.log("");
    FirebaseCrashlyticsManager.log("match started");
    FirebaseCrashlyticsManager.recordException(null);
    FirebaseCrashlyticsManager.recordException(new IllegalStateException("boom"));
    FirebaseCrashlyticsManager.setCustomKey("s", "v");
    FirebaseCrashlyticsManager.setCustomKey("i", 1);
    FirebaseCrashlyticsManager.setCustomKey("b", true);
    FirebaseCrashlyticsManager.setCustomKey("l", 2L);
    FirebaseCrashlyticsManager.setCustomKey("d", 1.5);
    FirebaseCrashlyticsManager.setCustomKey("f", 2.5f);

    awaitSessionFile("user-data", "\"userId\":\"player-1\"");
    awaitSessionFile("userlog", "match started");
    // Every typed custom key is stored as a string value, for example 2.5f as "2.5".
    awaitSessionFile("keys", "\"s\":\"v\"", "\"i\":\"1\"", "\"b\":\"true\"", "\"l\":\"2\"", "\"d\":\"1.5\"", "\"f\":\"2.5\"");
    awaitSessionFile("event", "boom");
    assertEquals(events + 1, sessionFiles("event").length);
    assertTrue(msdkLogged("Crashlytics log content is null or empty"));
  }

  @Test
  public void missingOptionsThrowWithDebugAndAreSkippedWithout() {
    FirebaseCrashlyticsManager.disable();
    Application app = MSDK.getApplication();
    Resources res = app.getResources();
    // The replacement application answers 0 for google_app_id, so Firebase can find no default
    // options.
    MSDK.setApplication(new Application() {
      final Resources noAppId = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
        @Override
        public int getIdentifier(String name, String defType, String defPackage) {
          return "google_app_id".equals(name) ? 0 : super.getIdentifier(name, defType, defPackage);
        }
      };

      @Override
      public Resources getResources() {
        return noAppId;
      }
    });

    MSDK.getConfigs().setEnableDebug(true);
    // With debug on, the failure surfaces as an exception. With debug off, enable and setCustomKey
    // are skipped: collection stays off from the earlier disable, and the failure is only logged
    // under MSDK.
    assertThrows(RuntimeException.class, () -> FirebaseCrashlyticsManager.setUserId("x"));
    MSDK.getConfigs().setEnableDebug(false);
    FirebaseCrashlyticsManager.enable();
    FirebaseCrashlyticsManager.setCustomKey(null, (String) null);
    assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    assertTrue(msdkLogged("Default FirebaseApp failed to initialize because no default options were found"));
  }

  private static boolean msdkLogged(String message) {
    return ShadowLog.getLogsForTag("MSDK").stream().anyMatch(log -> log.msg.equals(message));
  }

  private static File[] sessionFiles(String prefix) {
    // Crashlytics keeps open sessions under the files directory, in
    // .crashlytics.v3/<package>/open-sessions. Only the first session directory is read, and a
    // missing or empty directory yields no files, so awaitSessionFile keeps polling.
    File sessions = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(),
        ".crashlytics.v3/" + RuntimeEnvironment.getApplication().getPackageName() + "/open-sessions");
    File[] dirs = sessions.listFiles();
    return dirs == null || dirs.length == 0
        ? new File[0] : dirs[0].listFiles((dir, name) -> name.startsWith(prefix));
  }

  /** Crashlytics writes on its own threads: waits until one of the files holds every text. */
  private static void awaitSessionFile(String prefix, String... texts) throws Exception {
    // Polls 500 times at 10 ms intervals, about five seconds, before failing.
    for (int i = 0; i < 500; i++) {
      for (File file : sessionFiles(prefix)) {
        // ISO-8859-1 maps every byte to one character, so decoding never fails and ASCII text is
        // found as written.
        String content = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        boolean all = true;
        for (String text : texts) {
          // All texts must appear in the same file; a match spread across two files does not
          // count.
          all &= content.contains(text);
        }
        if (all) {
          return;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError(prefix + " never held the expected values");
  }
}
