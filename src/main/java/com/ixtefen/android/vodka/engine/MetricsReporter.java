package com.ixtefen.android.vodka.engine;

/** Diagnostics sink for network metrics and reporting settings. */
public interface MetricsReporter {
    boolean isEventReportEnabled();

    boolean isReportEnabled();

    /**
     * DataChannelWrapper passes rtt as half the round trip, in seconds.
     */
    void reportMetrics(float rtt, float packetLoss, float jitter);

    String getBindAccountId();
}
