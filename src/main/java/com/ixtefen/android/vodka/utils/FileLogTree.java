/*
 * Turns Timber log calls at or above a configurable priority into timestamped text lines and
 * appends them to a UTF-8 file from one background daemon thread. Callers only format and enqueue
 * into a bounded queue. The worker drains up to 64 entries at a time, tracks the file size in
 * memory, moves the file to a single ".log.1" backup when the next line would pass the size cap,
 * and flushes after 20 lines or about a second. A close marker travels through the same queue, so
 * closing or renaming takes effect in order with earlier queued lines. A nested tree applies the
 * same threshold to logcat.
 */
package com.ixtefen.android.vodka.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FileLogTree extends Timber.Tree {

    private static final String LOG_SUFFIX = ".log";
    private static final String BACKUP_LOG_SUFFIX = ".log.1";
    private static final String DEFAULT_LOG_NAME = "vodka_sdk";
    /**
     * Control marker sent through the log queue. The worker compares every entry with it, so any
     * entry equal to this string is handled as a close, not written.
     */
    private static final String CLOSE_COMMAND = "\0VODKA_FILE_LOG_CLOSE\0";
    private static final int FLUSH_EVERY_LINES = 20;
    private static final int BYTES_PER_MB = 1024 * 1024;
    /**
     * Largest megabyte count whose byte value still fits in an int: Integer.MAX_VALUE / 1048576 is
     * 2047, and 2047 * 1048576 = 2146435072.
     */
    private static final int MAX_CONFIG_FILE_MB = Integer.MAX_VALUE / BYTES_PER_MB;
    private static final int DEFAULT_MAX_FILE_BYTES = 20 * BYTES_PER_MB;
    private static final int QUEUE_CAPACITY = 2048;
    private static final long FLUSH_INTERVAL_MS = 1000L;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each logging thread formats
     * with its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    };

    private final String logTag = "VodkaSDK";

    private final Context appContext;
    private final BlockingQueue<String> logQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
    private final Thread workerThread;

    /**
     * These fields are volatile because setters run on caller threads while log() and the worker
     * thread read them.
     */
    private volatile int currentLogLevel;
    private volatile int maxFileBytes = DEFAULT_MAX_FILE_BYTES;
    private volatile String logName = DEFAULT_LOG_NAME;

    public FileLogTree(Context context, int logLevel) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        this.appContext = applicationContext != null ? applicationContext : context;
        this.currentLogLevel = logLevel;
        // The worker starts at once and runs for the life of the object. As a daemon thread it
        // does not keep the process alive.
        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLoop();
            }
        }, "VodkaFileLog");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Example: 0 or -3 gives the 20 MB default, 5 gives 5242880 bytes, and 5000 is clamped to 2047
     * MB. The worker reads the new cap before each line it writes.
     */
    public void setMaxFileMb(int maxFileMb) {
        if (maxFileMb <= 0) {
            InternalLogcatTree.warn(logTag, "Invalid max log file MB, fallback to default");
            this.maxFileBytes = DEFAULT_MAX_FILE_BYTES;
            return;
        }
        if (maxFileMb > MAX_CONFIG_FILE_MB) {
            InternalLogcatTree.warn(logTag, "Max log file MB is too large, clamp to supported max");
            maxFileMb = MAX_CONFIG_FILE_MB;
        }
        this.maxFileBytes = maxFileMb * BYTES_PER_MB;
    }

    public void setLogName(String logName) {
        String normalizedLogName = normalizeLogName(logName);
        // An unchanged name does nothing. getLogFile resolves the new name at once, and the queued
        // close makes the worker drop a writer still open on the old file.
        if (normalizedLogName.equals(this.logName)) {
            return;
        }
        this.logName = normalizedLogName;
        enqueueControlCommand(CLOSE_COMMAND);
    }

    public void setLogLevel(int logLevel) {
        this.currentLogLevel = logLevel;
    }

    public void close() {
        // Only queues the marker. The worker keeps running, and the next log line reopens the
        // file.
        enqueueControlCommand(CLOSE_COMMAND);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < currentLogLevel) {
            return;
        }

        // A null tag falls back to the default tag.
        String logTag = tag != null ? tag : this.logTag;
        String timestamp = TIMESTAMP_FORMAT.get().format(new Date());
        StringBuilder sb = new StringBuilder();
        // Produces "[timestamp][WARN][Net] message", with "UNKNOWN" for priorities outside the
        // Android levels.
        sb.append("[").append(timestamp).append("]");
        sb.append("[").append(priorityToString(priority)).append("]");
        sb.append("[").append(logTag).append("] ");
        sb.append(message);

        if (t != null) {
            // The stack trace follows on new lines, so one queue entry can become several lines in
            // the file.
            sb.append('\n').append(getStackTraceString(t));
        }

        enqueueLog(sb.toString());
    }

    /**
     * Never blocks the caller. On a full queue the oldest entry is dropped and one retry is made,
     * and if other threads refill the queue first, this line is lost. A close at the head is kept,
     * and this line is lost instead.
     */
    private void enqueueLog(String logLine) {
        if (!logQueue.offer(logLine)) {
            if (CLOSE_COMMAND.equals(logQueue.peek())) {
                return;
            }
            logQueue.poll();
            logQueue.offer(logLine);
        }
    }

    /**
     * Evicts the oldest entries until the command fits, so a control command is never dropped, at
     * the cost of queued log lines.
     */
    private void enqueueControlCommand(String command) {
        while (!logQueue.offer(command)) {
            logQueue.poll();
        }
    }

    /**
     * Worker body. The writer, the in-memory file size, the unflushed line count and the last
     * flush time are owned by this thread alone.
     */
    private void writeLoop() {
        BufferedWriter writer = null;
        // The writer opens in append mode, so counting starts from the size already on disk.
        long currentFileBytes = getLogFile().length();
        int pendingLines = 0;
        long lastFlushTime = System.currentTimeMillis();
        List<String> batch = new ArrayList<>(64);

        while (true) {
            try {
                // The one-second timeout lets an idle worker flush pending lines without new
                // input.
                String first = logQueue.poll(FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (first == null) {
                    if (writer != null && pendingLines > 0) {
                        writer.flush();
                        pendingLines = 0;
                        lastFlushTime = System.currentTimeMillis();
                    }
                    continue;
                }

                if (CLOSE_COMMAND.equals(first)) {
                    closeQuietly(writer);
                    writer = null;
                    currentFileBytes = getLogFile().length();
                    pendingLines = 0;
                    lastFlushTime = System.currentTimeMillis();
                    continue;
                }

                batch.add(first);
                // Takes at most 63 more, so a batch holds up to 64 entries.
                logQueue.drainTo(batch, 63);

                for (String logLine : batch) {
                    if (CLOSE_COMMAND.equals(logLine)) {
                        closeQuietly(writer);
                        writer = null;
                        currentFileBytes = getLogFile().length();
                        pendingLines = 0;
                        lastFlushTime = System.currentTimeMillis();
                        continue;
                    }

                    byte[] lineBytes = (logLine + "\n").getBytes(StandardCharsets.UTF_8);
                    int maxBytes = getMaxFileBytes();
                    // Example with the 20 MB cap (20971520 bytes): at 20971500 bytes a 40-byte
                    // line gives 20971540, so the file is closed, rotated and reopened. When no
                    // writer is open, only the on-disk size decides, so a small existing file is
                    // appended to.
                    if (writer == null || currentFileBytes + lineBytes.length > maxBytes) {
                        closeQuietly(writer);
                        if (writer != null || getLogFile().length() + lineBytes.length > maxBytes) {
                            rotateLogFiles();
                        }
                        writer = openWriter();
                        // If opening fails, the size resets and every following line is skipped,
                        // with a new open tried for each.
                        currentFileBytes = writer == null ? 0 : getLogFile().length();
                        pendingLines = 0;
                    }
                    if (writer == null) {
                        continue;
                    }

                    writer.write(logLine);
                    writer.newLine();
                    currentFileBytes += lineBytes.length;
                    pendingLines++;
                }
                batch.clear();

                long now = System.currentTimeMillis();
                // Flushes when 20 lines are pending or a second has passed since the last flush.
                if (writer != null && (pendingLines >= FLUSH_EVERY_LINES || now - lastFlushTime >= FLUSH_INTERVAL_MS)) {
                    writer.flush();
                    pendingLines = 0;
                    lastFlushTime = now;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the worker for good, so nothing is written
                // after this.
                Thread.currentThread().interrupt();
                closeQuietly(writer);
                return;
            } catch (Exception e) {
                InternalLogcatTree.error(logTag, "Failed to save log to file", e);
                closeQuietly(writer);
                // The next line reopens the file through the no-writer path.
                writer = null;
                pendingLines = 0;
                // The batch is dropped with the writer, so no line is written twice.
                batch.clear();
            }
        }
    }

    private int getMaxFileBytes() {
        return maxFileBytes > 0 ? maxFileBytes : DEFAULT_MAX_FILE_BYTES;
    }

    /**
     * Removes older log files, creates the directory if needed and opens the file for appending.
     * Returns null on failure so the caller skips lines instead of failing.
     */
    private BufferedWriter openWriter() {
        try {
            cleanupLegacyLogFiles();
            File logFile = getLogFile();
            File parent = logFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            return new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
        } catch (Exception e) {
            InternalLogcatTree.error(logTag, "Failed to open log file", e);
            return null;
        }
    }

    /**
     * Only one backup is kept. If the rename fails, the current file is deleted so writing
     * restarts from an empty file rather than exceeding the cap.
     */
    private void rotateLogFiles() {
        File logFile = getLogFile();
        File backupFile = getBackupLogFile();
        if (backupFile.exists() && !backupFile.delete()) {
            InternalLogcatTree.warn(logTag, "Failed to delete backup log file");
        }
        if (logFile.exists() && !logFile.renameTo(backupFile)) {
            InternalLogcatTree.warn(logTag, "Failed to rotate log file");
            logFile.delete();
        }
    }

    /**
     * Rebuilt on each call from the current name and directory, so a rename or a directory change
     * takes effect on the next open.
     */
    File getLogFile() {
        return new File(getLogDirectory(), getLogFileName());
    }

    File getBackupLogFile() {
        return new File(getLogDirectory(), getBackupLogFileName());
    }

    private String getLogFileName() {
        return logName + LOG_SUFFIX;
    }

    private String getBackupLogFileName() {
        return logName + BACKUP_LOG_SUFFIX;
    }

    private File getLogDirectory() {
        // Prefers the app's external files directory and uses internal storage when it is missing.
        // If the "VodkaLogs" subfolder cannot be created, the base directory is used.
        File baseDir = appContext.getExternalFilesDir(null);
        if (baseDir == null || !baseDir.exists()) {
            baseDir = appContext.getFilesDir();
        }
        File logDir = new File(baseDir, "VodkaLogs");
        return logDir.exists() || logDir.mkdirs() ? logDir : baseDir;
    }

    /**
     * Deletes files matching older naming patterns, except the current log and backup names. With
     * the default name, "vodka_sdk.log.1" is kept as the backup and "vodka_sdk.log.2" is deleted.
     * With the name "app", both are deleted.
     */
    private void cleanupLegacyLogFiles() {
        File[] files = getLogDirectory().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (getLogFileName().equals(name) || getBackupLogFileName().equals(name)) {
                continue;
            }
            boolean managedLegacyLog = name.startsWith("vodka_sdk_log_")
                    || name.equals("vodka_sdk.log.0")
                    || name.startsWith("vodka_sdk.log.");
            if (managedLegacyLog) {
                file.delete();
            }
        }
    }

    /**
     * Example: " My App.LOG " is trimmed, loses its case-insensitive ".log" suffix and becomes
     * "My_App". Null, blank input and "..." all give the default name. The suffix is removed only
     * once and before characters are replaced.
     */
    static String normalizeLogName(String logName) {
        if (logName == null) {
            return DEFAULT_LOG_NAME;
        }
        String normalized = logName.trim();
        if (normalized.toLowerCase(Locale.US).endsWith(LOG_SUFFIX)) {
            normalized = normalized.substring(0, normalized.length() - LOG_SUFFIX.length());
        }
        if (normalized.isEmpty()) {
            return DEFAULT_LOG_NAME;
        }
        normalized = normalized.replaceAll("[^A-Za-z0-9._-]", "_");
        while (normalized.startsWith(".")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized.isEmpty() ? DEFAULT_LOG_NAME : normalized;
    }

    private void closeQuietly(BufferedWriter writer) {
        // Accepts null so callers can pass a writer that was never opened. Close failures are only
        // reported.
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            InternalLogcatTree.error(logTag, "Failed to close log file", e);
        }
    }

    private String getStackTraceString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    private String priorityToString(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Logcat counterpart with the same threshold rule. Its level is separate, so both trees must
     * be updated to change the level everywhere.
     */
    public static class FilteredDebugTree extends Timber.DebugTree {
        private volatile int currentLogLevel;

        public FilteredDebugTree(int logLevel) {
            this.currentLogLevel = logLevel;
        }

        public void setLogLevel(int logLevel) {
            this.currentLogLevel = logLevel;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (priority < currentLogLevel) {
                return;
            }
            super.log(priority, tag, message, t);
        }
    }

    /**
     * Calls its own DebugTree instance directly, not through Timber's planted trees, so the file
     * tree's failure reports never re-enter its own queue.
     */
    private static final class InternalLogcatTree extends Timber.DebugTree {
        private static final InternalLogcatTree INSTANCE = new InternalLogcatTree();

        private static void warn(String tag, String message) {
            INSTANCE.log(Log.WARN, tag, message, null);
        }

        private static void error(String tag, String message, Throwable t) {
            // DebugTree prints only the message, so the failure's stack trace goes into it.
            INSTANCE.log(Log.ERROR, tag, message + '\n' + Log.getStackTraceString(t), t);
        }
    }
}
