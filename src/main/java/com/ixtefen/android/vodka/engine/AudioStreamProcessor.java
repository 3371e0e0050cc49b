/*
 * Keeps a rolling window of the most recent capture in a byte ring, filled by the audio device
 * module's samples callback. On request it writes that window, oldest first, to a cache file on a
 * single worker thread. init and release switch keeping on and off. All ring state is guarded by
 * one lock, because samples arrive from the module while snapshots are taken on the export thread.
 */
package com.ixtefen.android.vodka.engine;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.opus.ExportCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.JavaAudioDeviceModule;

import timber.log.Timber;

/**
 * Keeps the last AUDIO_RECORDING_DURATION ms of captured audio (16-bit PCM as the audio device
 * delivers it) so that a report against this user can upload what was just said.
 */
public class AudioStreamProcessor {
    private static final String TAG = "AudioStreamProcessor";
    private static final String EXPORT_DIR = "vodka_report";
    private static final String EXPORT_FILE = "last_recorded.pcm";

    private final Context context;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final VodkaNetConfigs netConfigs;
    /**
     * Guards ring, writePos, wrapped and recording.
     */
    private final Object lock = new Object();
    /**
     * A single daemon thread runs exports one at a time, so the shared output file is never
     * written by two exports at once, and the thread does not keep the process alive.
     */
    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VodkaAudioExport");
        thread.setDaemon(true);
        return thread;
    });

    // Ring buffer of the most recent capture, sized from the first samples' format.
    private byte[] ring;
    /**
     * The next byte to write; until the ring first wraps, it is also the count of valid bytes.
     */
    private int writePos;
    /**
     * Set once writePos has reached the end; from then on the whole ring is valid and the oldest
     * byte sits at writePos.
     */
    private boolean wrapped;
    /**
     * Samples and snapshots are ignored while this is false, which also drops callbacks that
     * arrive after release.
     */
    private boolean recording;

    public AudioStreamProcessor(Context context, JavaAudioDeviceModule audioDeviceModule, VodkaNetConfigs netConfigs) {
        this.context = context;
        this.audioDeviceModule = audioDeviceModule;
        this.netConfigs = netConfigs;
    }

    /** Starts keeping captured audio, dropping whatever was kept before. */
    public void init() {
        synchronized (lock) {
            // Clearing discards the old ring, so its size is computed again from the next samples.
            clear();
            recording = true;
        }
        // Registered after recording is set, so the first delivered chunk is kept.
        audioDeviceModule.setSamplesReadyCallback(this::onSamples);
    }

    /** Stops keeping captured audio and drops it; init starts it again. */
    public void release() {
        // Unregistered first; a chunk already in flight still finds recording false under the lock
        // and is dropped.
        audioDeviceModule.setSamplesReadyCallback(null);
        synchronized (lock) {
            recording = false;
            clear();
        }
    }

    public void shutdown() {
        release();
        // After shutdownNow the executor rejects new tasks, so getLastRecordedFile cannot be used
        // again.
        exportExecutor.shutdownNow();
    }

    /**
     * Writes the kept audio, oldest first, to a file in the cache folder and hands it over on a
     * worker thread; fails when nothing is being kept.
     */
    public void getLastRecordedFile(ExportCallback callback) {
        exportExecutor.execute(() -> {
            // The snapshot is taken under the lock on the export thread. null means keeping is
            // off; an empty array, when nothing has arrived yet, yields an empty file that is
            // reported as success.
            byte[] pcm = snapshot();
            if (pcm == null) {
                callback.onExport(false, null);
                return;
            }
            File dir = new File(context.getCacheDir(), EXPORT_DIR);
            // The path is the same every time, so each export overwrites the previous file.
            File file = new File(dir, EXPORT_FILE);
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + EXPORT_DIR);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(pcm);
                }
            } catch (IOException e) {
                Timber.tag(TAG).e(e, "Failed to write recorded audio");
                callback.onExport(false, null);
                return;
            }
            Timber.tag(TAG).d("Exported %d bytes of recorded audio", pcm.length);
            callback.onExport(true, file);
        });
    }

    private void onSamples(JavaAudioDeviceModule.AudioSamples samples) {
        byte[] data = samples.getData();
        if (data == null || data.length == 0) {
            return;
        }
        synchronized (lock) {
            if (!recording) {
                return;
            }
            if (ring == null) {
                // Assumes 2 bytes per sample. For example, 48000 Hz mono gives 96000 bytes per
                // second, and a buffer duration of 5000 ms then gives 480000 bytes.
                long bytesPerSecond = (long) samples.getSampleRate() * samples.getChannelCount() * 2;
                int size = (int) (bytesPerSecond * netConfigs.getAudioBufferDuration() / 1000);
                // Rounded down to an even size so a 16-bit sample never straddles the wrap point,
                // with a 2-byte minimum: 44100 Hz mono over 15 ms gives 1323, kept as 1322, and a
                // 0 ms duration gives 2.
                ring = new byte[Math.max(2, size - size % 2)];
            }
            // A chunk longer than the ring keeps only its tail: with a 1000-byte ring, a 2500-byte
            // chunk starts at offset 1500 and copies the last 1000 bytes.
            int offset = Math.max(0, data.length - ring.length);
            while (offset < data.length) {
                // Copies up to the end of the ring, then wraps to 0 and continues with the rest of
                // the chunk.
                int n = Math.min(data.length - offset, ring.length - writePos);
                System.arraycopy(data, offset, ring, writePos, n);
                offset += n;
                writePos += n;
                if (writePos == ring.length) {
                    writePos = 0;
                    wrapped = true;
                }
            }
        }
    }

    private byte[] snapshot() {
        synchronized (lock) {
            if (!recording) {
                return null;
            }
            if (ring == null) {
                return new byte[0];
            }
            // Before the first wrap, only bytes 0 to writePos are valid.
            if (!wrapped) {
                byte[] out = new byte[writePos];
                System.arraycopy(ring, 0, out, 0, writePos);
                return out;
            }
            byte[] out = new byte[ring.length];
            // After wrapping, the oldest byte is at writePos: a 10-byte ring with writePos 3
            // returns bytes 3..9, then 0..2.
            System.arraycopy(ring, writePos, out, 0, ring.length - writePos);
            System.arraycopy(ring, 0, out, ring.length - writePos, writePos);
            return out;
        }
    }

    private void clear() {
        ring = null;
        writePos = 0;
        wrapped = false;
    }
}
