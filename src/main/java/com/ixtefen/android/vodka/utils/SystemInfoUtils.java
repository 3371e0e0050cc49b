/*
 * Gathers device and runtime facts from android.os.Build, the Java Runtime and, where needed,
 * /proc and /sys, and formats them as labelled multi-line strings for logs or reports.
 * getDeviceInfo is the aggregate and calls getCpuArchitecture, getNumberOfCores and getCpuModel;
 * the last two catch their own errors and fall back, so a failed file read changes one field
 * rather than failing the whole string. No state is kept, so each call reads Build fields and
 * files again.
 */
package com.ixtefen.android.vodka.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SystemInfoUtils {

    /**
     * Formatting with the default locale means the %d fields follow that locale's digits.
     */
    public static String getDeviceInfo() {
        return String.format(Locale.getDefault(),
                "Model: %s\n" +
                        "Manufacturer: %s\n" +
                        "Brand: %s\n" +
                        "Product: %s\n" +
                        "Android version: %s (API %d)\n" +
                        "CPU ABI: %s\n" +
                        "CPU cores: %d\n" +
                        "CPU model: %s\n" +
                        "Hardware: %s\n" +
                        "Device: %s",
                android.os.Build.MODEL,
                android.os.Build.MANUFACTURER,
                android.os.Build.BRAND,
                android.os.Build.PRODUCT,
                android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT,
                getCpuArchitecture(),
                getNumberOfCores(),
                getCpuModel(),
                android.os.Build.HARDWARE,
                android.os.Build.DEVICE);
    }

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int getAndroidApiLevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * The first entry of SUPPORTED_ABIS is the device's preferred ABI, such as "arm64-v8a".
     */
    public static String getCpuArchitecture() {
        return android.os.Build.SUPPORTED_ABIS[0];
    }

    /**
     * From API 31 (S) this returns Build.SOC_MODEL directly. Below that it scans /proc/cpuinfo for
     * the first "Hardware" or "model name" line and returns the trimmed text between its first and
     * second colon, e.g. "Hardware\t: foo" gives "foo". It returns "Unavailable" when no such line
     * is found or reading fails.
     */
    public static String getCpuModel() {
        String result = "Unavailable";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return android.os.Build.SOC_MODEL;
        } else {
            // Fallback to reading /proc/cpuinfo
            // The reader is closed on every exit, an error included.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("Hardware") || line.startsWith("model name")) {
                        String[] parts = line.split(":");
                        // A matching line without a colon is skipped and the scan continues.
                        if (parts.length > 1) {
                            result = parts[1].trim();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "Error reading CPU model from /proc/cpuinfo");
            }
        }

        return result;
    }

    /**
     * Counts entries named "cpu" plus digits (cpu0, cpu1, …) under /sys/devices/system/cpu, so
     * siblings like cpufreq or cpuidle are excluded; the result can differ from
     * availableProcessors, which is used only when the listing returns null or throws.
     */
    public static int getNumberOfCores() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            });
            return files != null ? files.length : Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Joins manufacturer, model and board with hyphens, e.g. "acme", "X1", "b2" gives
     * "acme-X1-b2"; being built only from Build fields, it is the same on every device of that
     * model.
     */
    public static String getDeviceIdentifier() {
        return String.format(Locale.getDefault(),
                "%s-%s-%s",
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL,
                android.os.Build.BOARD);
    }

    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    public static String getPhoneManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * Build.TIME is printed as a raw millisecond count, not a formatted date.
     */
    public static String getBuildInfo() {
        return String.format(Locale.getDefault(),
                "Build ID: %s\n" +
                        "Build Type: %s\n" +
                        "Build Tags: %s\n" +
                        "Build Time: %s",
                android.os.Build.ID,
                android.os.Build.TYPE,
                android.os.Build.TAGS,
                android.os.Build.TIME);
    }

    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole mebibytes, so 3.9 MiB reports as 3; total and free
        // describe the current heap, and max describes the limit it can grow to.
        long totalMemory = runtime.totalMemory() / (1024 * 1024); // Convert to MB
        long freeMemory = runtime.freeMemory() / (1024 * 1024); // Convert to MB
        long maxMemory = runtime.maxMemory() / (1024 * 1024); // Convert to MB

        return String.format(Locale.getDefault(),
                "Total memory: %dMB\n" +
                        "Free memory: %dMB\n" +
                        "Max memory: %dMB",
                totalMemory, freeMemory, maxMemory);
    }


}
