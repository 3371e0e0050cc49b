/*
 * Holds one immutable set of client settings: server address, server id, app key and secret, log
 * level, cache path, region and a debug flag. A config can be made by calling the constructor
 * directly or by chaining setters on the nested Builder. The two routes start from different
 * httpServer defaults: the constructor uses an empty string, while the Builder uses a preset
 * address.
 */
package com.ixtefen.android.vodka.model

class VodkaConfig(
    val httpServer: String = "",
    val serverId: Int = 0,
    val appKey: String = "",
    val appSecret: String = "",
    val logLevel: Int = VodkaLogLevel.Warning.value,
    val cachePath: String = "",
    val region: String = "",
    val isDebug: Boolean = false,
) {
    /**
     * Rebuilt on every read by appending "/MajorLogin" to httpServer, so an empty httpServer
     * yields just "/MajorLogin".
     */
    val serverUrl: String
        get() = "$httpServer/MajorLogin"

    /**
     * Each setter overwrites its field and returns this same Builder so calls chain; build can run
     * repeatedly, each time making a new config from the current values.
     */
    class Builder {
        private var httpServer: String = "http://203.0.113.10:39001"
        private var serverId: Int = 0
        private var appKey: String = ""
        private var appSecret: String = ""
        private var logLevel: Int = VodkaLogLevel.Warning.value
        private var cachePath: String = ""
        private var region: String = ""
        private var isDebug: Boolean = false

        fun setHttpServer(httpServer: String): Builder {
            this.httpServer = httpServer
            return this
        }

        fun setServerId(serverId: Int): Builder {
            this.serverId = serverId
            return this
        }

        fun setAppKey(appKey: String): Builder {
            this.appKey = appKey
            return this
        }

        fun setAppSecret(appSecret: String): Builder {
            this.appSecret = appSecret
            return this
        }

        fun setLogLevel(logLevel: Int): Builder {
            this.logLevel = logLevel
            return this
        }

        fun setRegion(region: String): Builder {
            this.region = region
            return this
        }

        fun setCachePath(cachePath: String): Builder {
            this.cachePath = cachePath
            return this
        }

        fun setIsDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        /**
         * Arguments go by position, so their order must match the constructor; swapping two
         * same-typed ones, such as appKey and appSecret, would still compile.
         */
        fun build(): VodkaConfig {
            return VodkaConfig(
                httpServer,
                serverId,
                appKey,
                appSecret,
                logLevel,
                cachePath,
                region,
                isDebug
            )
        }
    }
}
