/*
 * Debounces a speaking state before passing it to Sender: a start is sent at once and only once,
 * while a stop is delayed by the hangover and withdrawn if speech resumes. lastSentState records
 * what was last sent, pendingStop holds the one scheduled stop, and timeoutGeneration is bumped by
 * each start, flush, reset and newly scheduled stop, so a scheduled stop fires only if nothing
 * newer happened. updateStatus and sendPendingStop share the instance lock, while flushStop and
 * reset rely on the atomics alone.
 */
package com.ixtefen.android.vodka.engine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class SpeakingStatusOptimizer {
    interface Sender {
        void send(boolean speaking);
    }

    interface Scheduler {
        ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
    }

    private final Sender sender;
    private final Scheduler scheduler;
    /**
     * Starts false, so a not-speaking update before any start sends nothing.
     */
    private final AtomicBoolean lastSentState = new AtomicBoolean(false);
    private final AtomicReference<PendingStop> pendingStop = new AtomicReference<>();
    private final AtomicLong timeoutGeneration = new AtomicLong();
    /**
     * Read only when a stop is scheduled; a change does not affect a stop already pending.
     */
    private volatile long hangoverDelayMs = 500;

    SpeakingStatusOptimizer(Sender sender, Scheduler scheduler) {
        this.sender = sender;
        this.scheduler = scheduler;
    }

    void setHangoverDelayMs(long hangoverDelayMs) {
        this.hangoverDelayMs = hangoverDelayMs;
    }

    /**
     * Runs under the same lock as a due stop, so a stop that fires at once waits until it is
     * published, and a start cannot slip in while a due stop is being sent.
     */
    synchronized void updateStatus(boolean speaking) {
        if (speaking) {
            handleSpeaking();
        } else {
            handleNotSpeaking();
        }
    }

    /**
     * Sends the stop immediately, skipping the hangover, but only when a start was the last thing
     * sent.
     */
    void flushStop() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();
        if (lastSentState.getAndSet(false)) {
            sender.send(false);
        }
    }

    /**
     * Clears all state without sending; a receiver that saw a start gets no stop.
     */
    void reset() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();
        lastSentState.set(false);
    }

    private void handleSpeaking() {
        cancelPendingStop();
        timeoutGeneration.incrementAndGet();
        // compareAndSet makes repeated speaking updates send a single start.
        if (lastSentState.compareAndSet(false, true)) {
            sender.send(true);
        }
    }

    private void handleNotSpeaking() {
        // A pending stop is not restarted by further not-speaking updates: with 500 ms hangover,
        // updates at 0 and 300 ms still send the stop at 500 ms.
        if (!lastSentState.get() || pendingStop.get() != null) {
            return;
        }

        long generation = timeoutGeneration.incrementAndGet();
        PendingStop pendingStop = new PendingStop(generation);
        ScheduledFuture<?> future = scheduler.schedule(
                () -> sendPendingStop(pendingStop),
                hangoverDelayMs,
                TimeUnit.MILLISECONDS);
        // The future is stored before the stop is published so cancelPendingStop can always cancel
        // it.
        pendingStop.future = future;

        // If another stop was published first, this one is cancelled so at most one remains
        // pending.
        if (!this.pendingStop.compareAndSet(null, pendingStop)) {
            future.cancel(false);
            return;
        }

        // A flush or reset came between scheduling and publishing. The stop is withdrawn so it
        // cannot fire late.
        if (timeoutGeneration.get() != generation && this.pendingStop.compareAndSet(pendingStop, null)) {
            future.cancel(false);
        }
    }

    private synchronized void sendPendingStop(PendingStop expectedPendingStop) {
        // A bumped generation means a start, flush or reset came after scheduling, so this stop is
        // stale.
        if (timeoutGeneration.get() != expectedPendingStop.generation) {
            return;
        }
        if (!pendingStop.compareAndSet(expectedPendingStop, null)) {
            return;
        }
        // getAndSet sends the stop at most once even if a flush raced with it.
        if (lastSentState.getAndSet(false)) {
            sender.send(false);
        }
    }

    private void cancelPendingStop() {
        PendingStop currentPendingStop = pendingStop.getAndSet(null);
        if (currentPendingStop != null && currentPendingStop.future != null) {
            // cancel(false) does not interrupt a stop that is already running; its generation and
            // publish checks decide whether it sends.
            currentPendingStop.future.cancel(false);
        }
    }

    /**
     * Pairs a stop's generation with its future, so the stop can check it is still current and
     * others can cancel it.
     */
    private static final class PendingStop {
        final long generation;
        volatile ScheduledFuture<?> future;

        PendingStop(long generation) {
            this.generation = generation;
        }
    }
}
