/*
 * Throttles WebRTC stats collection on one PeerConnection. getStatsSafely skips when no member
 * threshold is set, when the member count exceeds it, or when ICE is closed, disconnected or
 * failed. Otherwise it starts getStats only when none is marked in flight, and while one is marked
 * in flight it hands callers the last cached report. The volatile flag, cached report and member
 * count are shared between callers, setMemberCount and the stats callback thread.
 */
package com.ixtefen.android.vodka.engine;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

import timber.log.Timber;

public class PeerConnectionStats {

    /**
     * A getStats run longer than this many milliseconds is logged as a warning.
     */
    private static final long SLOW_STATS_LOG_THRESHOLD_MS = 300;

    private final PeerConnection peerConnection;
    private final int memberThreshold;

    private volatile boolean isGettingStats = false;
    private volatile RTCStatsReport lastReport = null;
    /**
     * Defaults to 0, so stats are collected until setMemberCount reports more members than the
     * threshold.
     */
    private volatile int memberCount = 0;

    public PeerConnectionStats(PeerConnection peerConnection, int memberThreshold) {
        this.peerConnection = peerConnection;
        this.memberThreshold = memberThreshold;
    }

    public void setMemberCount(int count) {
        this.memberCount = count;
    }

    public void getStatsSafely(RTCStatsCollectorCallback callback) {
        if (peerConnection == null) {
            Timber.w("PeerConnection is null in getStatsSafely");
            return;
        }

        // Stats are only collected when a threshold is set and the member count is within it
        if (memberThreshold == 0 || memberCount > memberThreshold) {
            Timber.d("Skipping getStats: memberCount %d, threshold %d", memberCount, memberThreshold);
            return;
        }

        // Stats are not requested while ICE is closed, disconnected or failed.
        final PeerConnection.IceConnectionState iceState = peerConnection.iceConnectionState();
        if (iceState == PeerConnection.IceConnectionState.CLOSED
                || iceState == PeerConnection.IceConnectionState.DISCONNECTED
                || iceState == PeerConnection.IceConnectionState.FAILED) {
            Timber.w("PeerConnection in bad state: %s, skipping getStats", iceState);
            return;
        }

        if (!isGettingStats) {
            isGettingStats = true;
            final long startTime = System.currentTimeMillis();

            try {
                peerConnection.getStats(report -> {
                    // The flag is cleared and the report cached before the callback runs, so the
                    // callback can call getStatsSafely again and start a fresh run.
                    isGettingStats = false;
                    lastReport = report;
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration > SLOW_STATS_LOG_THRESHOLD_MS) {
                        Timber.w("PeerConnection.getStats took %d ms", duration);
                    }
                    callback.onStatsDelivered(report);
                });
            } catch (RuntimeException e) {
                // If getStats throws at once, no result will arrive to clear the flag, so it is
                // cleared here; otherwise later calls would only ever get the cache.
                isGettingStats = false;
                Timber.w(e, "PeerConnection getStats failed");
            }
        } else {
            // While a run is in flight the previous report is delivered, so a caller may get the
            // same report more than once; before the first run completes nothing is delivered.
            RTCStatsReport cachedReport = lastReport;
            if (cachedReport != null) {
                callback.onStatsDelivered(cachedReport);
            } else {
                Timber.w("Stats collection in progress and no cached report available, skipping callback.");
            }
        }
    }
}
