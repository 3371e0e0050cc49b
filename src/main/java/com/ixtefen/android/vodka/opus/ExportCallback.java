/*
 * Delivers the outcome of an audio export: a success flag and the exported file.
 */
package com.ixtefen.android.vodka.opus;

import java.io.File;

/**
 * Result of exporting the last recorded audio; file is null when success is false.
 */
public interface ExportCallback {
    void onExport(boolean success, File file);
}
