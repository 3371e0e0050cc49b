/*
 * Compares two timestamps by local calendar day and turns a string map into an encoded URL query.
 */
package com.ixtefen.sdk.android.exts

import java.net.URLEncoder
import java.util.Calendar

/**
 * True when both times, in milliseconds, fall on the same calendar day in the device's time zone.
 */
fun isSameDay(timeMillis1: Long, timeMillis2: Long): Boolean {
    val day1 = Calendar.getInstance().apply { timeInMillis = timeMillis1 }
    val day2 = Calendar.getInstance().apply { timeInMillis = timeMillis2 }
    // Year and day of year must both match; two times one millisecond apart across midnight count
    // as different days.
    return day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
        day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR)
}

/**
 * The entries as a URL query, keys and values encoded: mapOf("a" to "b c", "d" to "") gives
 * "a=b+c&d=".
 */
fun Map<String, String>.toUrlParams(): String = entries.joinToString("&") {
    "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
}
