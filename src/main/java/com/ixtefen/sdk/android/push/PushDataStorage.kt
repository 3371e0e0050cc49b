/*
 * Holds the game's push settings in one Config whose fields are read-only, so a change replaces
 * the whole Config.
 */
package com.ixtefen.sdk.android.push

import com.ixtefen.sdk.android.model.ImageResource

/**
 * The push settings the game gives: the notification's large and small logos (null for defaults).
 */
object PushDataStorage {
    /**
     * Java reaches this through static getConfig and setConfig methods.
     */
    @JvmStatic
    var config = Config()

    class Config(val largeLogo: ImageResource? = null, val smallLogo: ImageResource? = null)
}
