/*
 * Controls the audio engine's PCM dump. enable decides from the configs and a root folder whether
 * the dump is on, and addMediaConstraints passes that folder to the engine. The other methods
 * list, delete or upload the non-empty files found there. An upload sends the files one after
 * another, each started from the previous file's success callback; an AtomicBoolean allows one
 * upload at a time, and a volatile flag lets a cancel take effect between files.
 */
package com.ixtefen.android.vodka.engine;

import androidx.annotation.Nullable;

import com.ixtefen.android.vodka.PcmDumpUploadCallback;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.MediaConstraints;

import timber.log.Timber;

/**
 * PCM dump of the processed capture. When AUDIO_PCM_DUMP_ENABLE is on, the audio source
 * constraints ask the audio engine to write its dump files into the dump folder; the files can
 * then be checked, deleted, or uploaded one by one to the report server.
 */
public class PcmDumpWrapper {
    private static final String TAG = "PcmDumpWrapper";

    private volatile boolean enabled;
    /**
     * Empty means there is no folder; listing, cleaning and uploading then see no files.
     */
    private volatile String dumpDir = "";
    /**
     * Set for the whole upload run and reset only in finish; deletion is refused while it is true.
     */
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Read at the start of each uploadNext step, so a cancel never interrupts the file in flight.
     */
    private volatile boolean cancelRequested;

    /** Turns the dump on or off from the configs; the folder is created when it is on. */
    public void enable(VodkaNetConfigs configs, String rootDir) {
        // A null root is stored as empty, which keeps the dump disabled.
        dumpDir = rootDir != null ? rootDir : "";
        enabled = configs != null && configs.isAudioPcmDumpEnable() && !dumpDir.isEmpty();
        // mkdirs returns false for an existing folder too, so isDirectory is checked before giving
        // up.
        if (enabled && !new File(dumpDir).mkdirs() && !new File(dumpDir).isDirectory()) {
            Timber.tag(TAG).w("Cannot create PCM dump dir");
            enabled = false;
        }
        Timber.tag(TAG).d("PCM dump enabled=%s", enabled);
    }

    public boolean isPcmDumpEnable() {
        return enabled;
    }

    /** Asks the audio engine to dump into the dump folder; adds nothing while disabled. */
    public void addMediaConstraints(MediaConstraints constraints) {
        if (!enabled || constraints == null) {
            return;
        }
        // Added as a mandatory constraint, so the engine receives the dump folder through the
        // audio source constraints.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googPcmDumpDir", dumpDir));
    }

    public boolean isPcmDumpFilesExist() {
        return !listDumpFiles().isEmpty();
    }

    /** Deletes the dump files and the folder; refused while an upload runs. */
    public boolean deletePcmDumpFiles() {
        if (uploading.get()) {
            Timber.tag(TAG).w("Cannot delete PCM dump files while uploading");
            return false;
        }
        cleanPcmDumpFiles();
        File dir = new File(dumpDir);
        // True when there is no folder to remove; otherwise dir.delete fails if anything other
        // than files, such as a subfolder, is left.
        return dumpDir.isEmpty() || !dir.exists() || dir.delete();
    }

    /** Deletes the dump files and keeps the folder. */
    public void cleanPcmDumpFiles() {
        // Deletes only regular files at the top level; unlike deletePcmDumpFiles, it does not
        // check for a running upload.
        File[] files = dumpDir.isEmpty() ? null : new File(dumpDir).listFiles(File::isFile);
        for (File file : files != null ? files : new File[0]) {
            if (!file.delete()) {
                Timber.tag(TAG).w("Failed to delete %s", file.getName());
            }
        }
    }

    public boolean uploadPcmDumpFiles(@Nullable String token, String uploadUrl, String audioId) {
        return uploadPcmDumpFiles(token, uploadUrl, audioId, null);
    }

    /**
     * Starts uploading every dump file, named {@code <audioId>_<file name>}, with the login token.
     * Returns false, after reporting FAILED, when there is nothing to upload, no address, or an
     * upload already runs.
     */
    public boolean uploadPcmDumpFiles(@Nullable String token, String uploadUrl, String audioId,
                                      @Nullable PcmDumpUploadCallback callback) {
        List<File> files = listDumpFiles();
        // These checks report FAILED without touching uploading, so a refused second call leaves a
        // running upload alone.
        if (files.isEmpty()) {
            notifyStatus(callback, PcmDumpUploadCallback.Status.FAILED, "No PCM dump files");
            return false;
        }
        if (uploadUrl == null || uploadUrl.isEmpty()) {
            notifyStatus(callback, PcmDumpUploadCallback.Status.FAILED, "Upload URL is empty");
            return false;
        }
        // An atomic test-and-set, so two concurrent callers cannot both start an upload.
        if (!uploading.compareAndSet(false, true)) {
            notifyStatus(callback, PcmDumpUploadCallback.Status.FAILED, "PCM dump upload already running");
            return false;
        }
        // Reset only after the run is claimed, so a cancel left over from an earlier run does not
        // stop this one.
        cancelRequested = false;
        notifyStatus(callback, PcmDumpUploadCallback.Status.STARTED, files.size() + " file(s)");
        // The first file starts on the caller's thread. Later steps and the final status come from
        // the Uploader callback, so those statuses arrive on the network thread.
        uploadNext(files, 0, token, uploadUrl, audioId, callback);
        return true;
    }

    /** Stops a running upload after the file in flight; false when none runs. */
    public boolean cancelPcmDumpUploadFiles() {
        if (!uploading.get()) {
            return false;
        }
        cancelRequested = true;
        return true;
    }

    private void uploadNext(List<File> files, int index, String token, String uploadUrl, String audioId,
                            PcmDumpUploadCallback callback) {
        // Cancel is checked before the end-of-list test, so it takes effect at every step.
        if (cancelRequested) {
            finish(callback, PcmDumpUploadCallback.Status.CANCELLED, "PCM dump upload cancelled");
            return;
        }
        if (index == files.size()) {
            finish(callback, PcmDumpUploadCallback.Status.SUCCESS, "Uploaded " + files.size() + " file(s)");
            return;
        }
        File file = files.get(index);
        notifyStatus(callback, PcmDumpUploadCallback.Status.UPLOADING, (index + 1) + "/" + files.size() + " " + file.getName());
        // The remote name is prefixed with audioId: audioId a1 and file mic.pcm upload as
        // a1_mic.pcm. A success moves on to the next index; the first failure ends the run.
        Uploader.uploadReported(token, uploadUrl, audioId + "_" + file.getName(), file, new Uploader.UploadCallback() {
            @Override
            public void onSuccess(String response) {
                uploadNext(files, index + 1, token, uploadUrl, audioId, callback);
            }

            @Override
            public void onFailure(String message) {
                finish(callback, PcmDumpUploadCallback.Status.FAILED, message);
            }
        });
    }

    private void finish(PcmDumpUploadCallback callback, PcmDumpUploadCallback.Status status, String message) {
        // Cleared before notifying, so a status callback can start a new upload at once.
        uploading.set(false);
        notifyStatus(callback, status, message);
    }

    private List<File> listDumpFiles() {
        File[] files = dumpDir.isEmpty() ? null : new File(dumpDir).listFiles(File::isFile);
        List<File> out = new ArrayList<>();
        if (files != null) {
            // Sorted by path so files upload in a stable name order; zero-length files are left
            // out.
            Arrays.sort(files);
            for (File file : files) {
                if (file.length() > 0) {
                    out.add(file);
                }
            }
        }
        return out;
    }

    private static void notifyStatus(PcmDumpUploadCallback callback, PcmDumpUploadCallback.Status status, String message) {
        Timber.tag(TAG).d("PCM dump upload %s: %s", status, message);
        if (callback != null) {
            callback.onStatus(status, message);
        }
    }
}
