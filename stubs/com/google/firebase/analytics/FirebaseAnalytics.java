// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served): one instance
// per process that keeps the collection switch and the user properties it is given, and logs them.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;

  public boolean collectionEnabled = true;
  public final Map<String, String> userProperties = new HashMap<>();

  private FirebaseAnalytics() {}

  /**
   * The context is ignored in this stub; the real getInstance uses it to reach the app's Firebase
   * setup.
   */
  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
    Log.i(TAG, "analytics collection enabled: " + enabled);
  }

  public void setUserProperty(String name, String value) {
    userProperties.put(name, value);
    Log.i(TAG, "user property " + name + " = " + value);
  }

  public static class UserProperty {
    public static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_personalized_ads";
  }
}
