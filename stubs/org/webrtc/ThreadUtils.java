// Stand-in for the WebRTC native build (not served): the thread helper the audio code uses.
package org.webrtc;

public class ThreadUtils {
  /** Joins for at most timeoutMs, ignoring interrupts until then; true when the thread ended. */
  public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
    long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
    boolean interrupted = false;
    long remainingMs = timeoutMs;
    while (remainingMs > 0) {
      try {
        thread.join(remainingMs);
        break;
      } catch (InterruptedException e) {
        interrupted = true;
        remainingMs = (deadline - System.nanoTime()) / 1_000_000L;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    return !thread.isAlive();
  }
}
