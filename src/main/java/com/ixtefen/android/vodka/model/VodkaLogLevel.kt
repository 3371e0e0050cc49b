/*
 * Holds the SDK log levels with their integer codes and turns any integer into an android.util.Log
 * priority, clamping unknown codes to Warning first.
 */
package com.ixtefen.android.vodka.model

import android.util.Log

/**
 * SDK log levels, from least (Fatal) to most (Verbose) output.
 */
enum class VodkaLogLevel(val value: Int) {
    Fatal(1),
    Error(2),
    Warning(3),
    Info(4),
    Debug(5),
    Verbose(6);

    companion object {
        /** Known levels stay as they are; anything else becomes Warning. */
        @JvmStatic
        fun normalize(level: Int): Int =
            if (entries.any { it.value == level }) level else Warning.value

        /** The android.util.Log priority below which log lines are dropped. */
        @JvmStatic
        fun mapVodkaLogLevelToAndroid(level: Int): Int =
            when (normalize(level)) {
                // Fatal maps to ASSERT, the highest Android priority; a code of 3, or an unknown
                // one such as 0 or 7, falls through to WARN.
                Fatal.value -> Log.ASSERT
                Error.value -> Log.ERROR
                Info.value -> Log.INFO
                Debug.value -> Log.DEBUG
                Verbose.value -> Log.VERBOSE
                else -> Log.WARN
            }
    }
}
