// Stand-in for the WebRTC native build (not served): the injectable logger interface.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
