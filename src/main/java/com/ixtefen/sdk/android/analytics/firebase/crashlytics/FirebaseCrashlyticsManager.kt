package com.ixtefen.sdk.android.analytics.firebase.crashlytics

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.analytics.firebase.FirebaseAnalyticsManager
import com.ixtefen.sdk.android.log.Logger
import com.google.firebase.FirebaseOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics

object FirebaseCrashlyticsManager {

    /**
     * Returns null only when debug mode is off and no default Firebase options resource exists, so
     * every public call becomes a no-op. With debug on, the same condition throws instead. The
     * options are read again on every call.
     */
    private fun getFirebaseCrashlytics(): FirebaseCrashlytics? {
        if (null == FirebaseOptions.fromResource(MSDK.application)) {
            // Only throw exception when MSDK debug mode is on
            if (MSDK.configs.enableDebug) {
                throw RuntimeException("Default FirebaseApp failed to initialize because no default options were found, did you forget to apply play-services plugin and import json file?")
            } else {
                Logger.e("Default FirebaseApp failed to initialize because no default options were found")
                return null
            }
        }

        return FirebaseCrashlytics.getInstance()
    }

    /**
     * Enable crash log upload with analytics
     * Call this API to enable crash logs upload when it is disabled
     * Firebase Analytics is enabled as well
     *
     * @param allowAdPersonalization param for using Firebase Analytics enable
     */
    @JvmStatic
    @JvmOverloads
    fun enable(allowAdPersonalization: Boolean = false) {
        // Analytics is enabled first, and it is enabled even when Crashlytics is unavailable and
        // the next line does nothing.
        FirebaseAnalyticsManager.enable(allowAdPersonalization)
        getFirebaseCrashlytics()?.isCrashlyticsCollectionEnabled = true
    }

    /**
     * Disable crash log upload
     *
     * The crash log will not be uploaded, and the data transfer between MSDK & Crashlytics stops
     */
    @JvmStatic
    fun disable() {
        getFirebaseCrashlytics()?.isCrashlyticsCollectionEnabled = false
    }

    /**
     * Set a user identifier
     * (Note that storing personally identifiable information (PII) using user identifiers is not recommended.)
     *
     * @param userId user identifier
     */
    @JvmStatic
    fun setUserId(userId: String) {
        getFirebaseCrashlytics()?.setUserId(userId)
    }

    /**
     * Log a customized exception to the remote server but not shows it to consumers
     *
     * @param throwable Exception to log
     */
    @JvmStatic
    fun recordException(throwable: Throwable?) {
        // A null throwable is dropped silently, unlike log(), which records the skip.
        if (null == throwable) {
            return
        }

        getFirebaseCrashlytics()?.recordException(throwable)
    }

    /**
     * Log a message which could be searched using crashlytics web console.
     *
     * @param content String message content
     */
    @JvmStatic
    fun log(content: String?) {
        // An empty message is skipped as well as null.
        if (content.isNullOrEmpty()) {
            Logger.i("Crashlytics log content is null or empty")
            return
        }

        getFirebaseCrashlytics()?.log(content)
    }

    /**
     * Set custom key/value pairs to provide more context for crash reports
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: String?) {
        // A null key or value throws NullPointerException only when Crashlytics is available.
        // Otherwise the safe call skips the call and its arguments entirely. The same holds for
        // every overload below.
        getFirebaseCrashlytics()?.setCustomKey(key!!, value!!)
    }

    /**
     * See [setCustomKey]
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: Int) {
        getFirebaseCrashlytics()?.setCustomKey(key!!, value)
    }

    /**
     * See [setCustomKey]
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: Boolean) {
        getFirebaseCrashlytics()?.setCustomKey(key!!, value)
    }

    /**
     * See [setCustomKey]
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: Long) {
        getFirebaseCrashlytics()?.setCustomKey(key!!, value)
    }

    /**
     * See [setCustomKey]
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: Double) {
        getFirebaseCrashlytics()?.setCustomKey(key!!, value)
    }

    /**
     * See [setCustomKey]
     *
     * @param key key
     * @param value value
     */
    @JvmStatic
    fun setCustomKey(key: String?, value: Float) {
        getFirebaseCrashlytics()?.setCustomKey(key!!, value)
    }
}
