/*
 * Measures latency over a WebRTC data channel. start registers an observer and schedules ping
 * through ThreadUtil with 3 and 15 seconds; ping sends a BOUNCE_BACK_PING frame holding the
 * account id, a sequence number and the send time. onMessage echoes a peer's PING back as a PONG
 * and, for a PONG matching the latest sequence, stores half the round trip and reports it to
 * MetricsReporter. stop cancels the task and tears the channel down; seq and curDelay are shared
 * between the scheduled ping and the observer callback.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.utils.ByteBufferReader;
import com.ixtefen.android.vodka.utils.ByteBufferWriter;
import com.ixtefen.android.vodka.utils.ThreadUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DataChannel;

import prototcp.Signalingservice;

import timber.log.Timber;

public class DataChannelWrapper {
    private static final String TAG = "com.ixtefen.android.vodka.engine.DataChannelWrapper";
    /**
     * Not final because stop sets it to null, so each method copies it into a local and returns
     * when that copy is null.
     */
    private DataChannel dataChannel;
    /**
     * Starts at 1 and ping increments before use, so the first ping carries 2; only the most
     * recently sent value is accepted back in a PONG.
     */
    private final AtomicLong seq;
    /**
     * Last one-way delay estimate in milliseconds; stays 0 until a matching PONG arrives.
     */
    private final AtomicLong curDelay;
    private final WebRTCEngine webRTCEngine;
    private final MetricsReporter metricsReporter;
    private ScheduledFuture<?> scheduledFuture;

    public DataChannelWrapper(DataChannel dataChannel, WebRTCEngine webRTCEngine,
                              MetricsReporter metricsReporter) {
        this.dataChannel = dataChannel;
        this.webRTCEngine = webRTCEngine;
        this.metricsReporter = metricsReporter;
        this.seq = new AtomicLong(1L);
        this.curDelay = new AtomicLong(0);
    }

    public void start() {
        DataChannel channel = dataChannel;
        if (channel == null) {
            Timber.tag(TAG).w("DataChannel start skipped because channel is null");
            return;
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                Timber.tag(TAG)
                        .d("onDataChannel onBufferedAmountChange %s", safeDataChannelState(dataChannel));
            }

            @Override
            public void onStateChange() {
                Timber.tag(TAG)
                        .d("onDataChannel onStateChange %s", safeDataChannelState(dataChannel));
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                DataChannelWrapper.this.onMessage(buffer);
            }
        });
        // The future is kept so stop can cancel the pings.
        scheduledFuture = ThreadUtil.scheduleTask(this::ping, 3, 15, TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduledFuture != null) {
            // The task is cancelled before the channel is closed so no new ping starts against it;
            // a ping already holding its local copy can still call send, and it logs the
            // RuntimeException that call may throw.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
        DataChannel channel = dataChannel;
        if (channel == null) {
            return;
        }
        // Each teardown step has its own try, so a failure in one still lets the later steps run
        // and dataChannel still gets cleared.
        try {
            channel.unregisterObserver();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "DataChannel unregisterObserver failed");
        }
        try {
            channel.close();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "DataChannel close failed");
        }
        try {
            channel.dispose();
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "DataChannel dispose failed");
        }
        dataChannel = null;
    }

    private void ping() {
        DataChannel channel = dataChannel;
        if (channel == null) {
            return;
        }
        // Pings go out only while the engine reports the microphone enabled; with no engine there
        // are no pings.
        if (webRTCEngine == null || !webRTCEngine.isMicrophoneEnabled()) {
            return;
        }
        // With no reporter the id is "", and an empty id skips the ping.
        String bindAccountId = metricsReporter != null ? metricsReporter.getBindAccountId() : "";
        if (Objects.equals(bindAccountId, "")) {
            return;
        }
        // Frame layout, in order: command byte, int length, UTF-8 account id bytes, long sequence,
        // long send time; for the id "abc" the length written is 3.
        long seqId = seq.addAndGet(1);
        ByteBufferWriter byteBufferWriter = new ByteBufferWriter(10);
        byteBufferWriter.writeByte(Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber());
        byte[] senderInfo = bindAccountId.getBytes(StandardCharsets.UTF_8);
        byteBufferWriter.writeInt(senderInfo.length);
        byteBufferWriter.writeBytes(senderInfo);
        byteBufferWriter.writeLong(seqId);
        byteBufferWriter.writeLong(System.currentTimeMillis());
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteBufferWriter.toByteArray());
        try {
            // The true flag sends the frame as a binary message.
            channel.send(new DataChannel.Buffer(byteBuffer, true));
        } catch (RuntimeException e) {
            Timber.tag(TAG).w(e, "DataChannel ping send failed");
        }
    }

    private void onMessage(DataChannel.Buffer buffer) {
        DataChannel channel = dataChannel;
        if (channel == null || buffer == null || buffer.data == null) {
            return;
        }
        try {
            ByteBufferReader reader = new ByteBufferReader(buffer.data);
            byte cmd = reader.readByte();
            // A peer's PING is answered by swapping the command byte for PONG and copying the rest
            // unchanged, so the sender gets its own id, sequence and timestamp back.
            if (cmd == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PING.getNumber()) {
                ByteBufferWriter byteBufferWriter = new ByteBufferWriter(10);
                byteBufferWriter.writeByte(Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber());
                byteBufferWriter.writeBytes(reader.readRemainingBytes());
                ByteBuffer byteBuffer = ByteBuffer.wrap(byteBufferWriter.toByteArray());
                channel.send(new DataChannel.Buffer(byteBuffer, true));
                return;
            }
            if (cmd == (byte) Signalingservice.ESignaling.DataChannelProto.DataChannelProto_BOUNCE_BACK_PONG.getNumber()) {
                // The length is checked against the bytes left before reading, so a negative or
                // oversized value is dropped instead of read.
                int senderInfoLen = reader.readInt();
                if (senderInfoLen < 0 || senderInfoLen > reader.remaining()) {
                    Timber.tag(TAG).w("onDataChannel invalid sender length %d", senderInfoLen);
                    return;
                }
                // The echoed account id is skipped, not compared.
                reader.readBytes(senderInfoLen);
                long seqN = reader.readLong();
                // Only the reply to the latest ping counts; if ping 5 has gone out before the PONG
                // for 4 arrives, that PONG is dropped.
                if (seqN != seq.get()) {
                    Timber.tag(TAG).w("onDataChannel onMessage not equal");
                    return;
                }
                long ts = reader.readLong();
                // Both timestamps come from this device's clock, since the PONG echoes the time
                // this side wrote; sent at 1000 and received at 1240 gives (240)/2 = 120 ms.
                long delay = (System.currentTimeMillis() - ts) / 2;
                curDelay.set(delay);
                Timber.tag(TAG).d("onDataChannel onMessage Delay %s", delay);
                if (metricsReporter != null && webRTCEngine != null) {
                    // The delay is reported in seconds, so 120 ms becomes 0.12.
                    metricsReporter.reportMetrics((float) (delay * 1.0 / 1000), webRTCEngine.getPacketLossRate(),
                            webRTCEngine.getJitter());
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from parsing or replying drops the message instead of escaping
            // into the observer callback.
            Timber.tag(TAG).w(e, "DataChannel message ignored");
        }
    }

    /**
     * Converts the stored milliseconds to seconds, e.g. 120 gives 0.12.
     */
    public double getDelay() {
        return curDelay.get() * 1.0 / 1000;
    }

    /**
     * Used only for logging: empty for a null channel and "unknown" when state() throws.
     */
    private static String safeDataChannelState(DataChannel dataChannel) {
        if (dataChannel == null) {
            return "";
        }
        try {
            return dataChannel.state().toString();
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }
}
