/*
 * Names the PendingIntent flags that toMutable accepts, each wrapping its platform value.
 */
package com.ixtefen.sdk.android.model

import android.app.PendingIntent

enum class PendingIntentFlag(val value: Int) {
    UPDATE_CURRENT(PendingIntent.FLAG_UPDATE_CURRENT),
}
