/*
 * Wraps three native thread-diagnostics calls: a thread-state dump, a watchdog on/off switch and
 * the watchdog timing parameters. Each returns true once its native method returns, and false when
 * that method is not linked, so a missing native bridge never throws to the caller. No state is
 * kept between calls.
 */
package com.ixtefen.android.vodka.diagnostics;

/** Optional native diagnostics. Methods return false when the optional native bridge is unavailable. */
public final class VodkaNativeDiagnostics {
    private VodkaNativeDiagnostics() {}

    public static boolean dumpThreadStates(String reason) {
        try {
            nativeDumpThreadStates(reason);
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            // Only UnsatisfiedLinkError is caught here, so any other error or exception thrown by
            // the native side still reaches the caller.
            return false;
        }
    }

    public static boolean setThreadWatchdogEnabled(boolean enabled) {
        try {
            nativeSetThreadWatchdogEnabled(enabled);
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * The three values are passed through as given, with no range or unit check on the Java side.
     */
    public static boolean setThreadWatchdogParams(int checkIntervalMs, int expireThresholdMs, int binderTxnCountLimit) {
        try {
            nativeSetThreadWatchdogParams(checkIntervalMs, expireThresholdMs, binderTxnCountLimit);
            return true;
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    private static native void nativeDumpThreadStates(String reason);

    private static native void nativeSetThreadWatchdogEnabled(boolean enabled);

    private static native void nativeSetThreadWatchdogParams(int checkIntervalMs, int expireThresholdMs, int binderTxnCountLimit);
}
