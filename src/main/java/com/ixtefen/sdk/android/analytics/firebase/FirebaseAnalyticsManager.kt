/*
 * Turns on Firebase Analytics collection for the stored application and records the ad
 * personalization choice as a user property holding "true" or "false"; MSDK.application must be
 * set first.
 */
package com.ixtefen.sdk.android.analytics.firebase

import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtefen.sdk.android.MSDK

object FirebaseAnalyticsManager {
    /**
     * Turns analytics collection on, with ad personalization signals allowed or not.
     */
    @JvmStatic
    fun enable(allowAdPersonalization: Boolean) {
        FirebaseAnalytics.getInstance(MSDK.application).run {
            setAnalyticsCollectionEnabled(true)
            setUserProperty(
                FirebaseAnalytics.UserProperty.ALLOW_AD_PERSONALIZATION_SIGNALS,
                allowAdPersonalization.toString()
            )
        }
    }
}
