// Stand-in for the WebRTC native build (not served): engine logging. Messages go to the logger
// injected through PeerConnectionFactory.initialize when its severity allows, else to logcat.
package org.webrtc;

import android.util.Log;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity = Severity.LS_NONE;

  static void injectLoggable(Loggable injected, Severity severity) {
    loggableSeverity = severity;
    loggable = injected;
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  public static void w(String tag, String message) {
    log(Severity.LS_WARNING, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, tag, message);
  }

  static void log(Severity severity, String tag, String message) {
    Loggable target = loggable;
    if (target != null) {
      if (severity.ordinal() >= loggableSeverity.ordinal()) {
        target.onLogMessage(message, severity, tag);
      }
      return;
    }
    int priority = severity == Severity.LS_ERROR ? Log.ERROR
        : severity == Severity.LS_WARNING ? Log.WARN : Log.INFO;
    Log.println(priority, tag, message);
  }
}
