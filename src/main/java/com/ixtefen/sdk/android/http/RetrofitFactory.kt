/*
 * Keeps one base URL per ApiHostType and builds Retrofit instances on it that share one
 * OkHttpClient, so setHost must run before getRetrofit for that host.
 */
package com.ixtefen.sdk.android.http

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap

object RetrofitFactory {
    /**
     * A concurrent map, so hosts can be set and read from different threads.
     */
    private val hosts = ConcurrentHashMap<ApiHostType, String>()
    /**
     * Created on the first getRetrofit call and shared by every Retrofit built afterwards,
     * whatever the host.
     */
    private val client by lazy { OkHttpClient() }

    /**
     * Sets the base URL of [hostType], e.g. "http://127.0.0.1:8080/"; the app sets it before the
     * first call to that host.
     */
    @JvmStatic
    fun setHost(hostType: ApiHostType, baseUrl: String) {
        hosts[hostType] = baseUrl
    }

    /**
     * A Retrofit for the host's current base URL, with JSON bodies through Gson.
     * @throws IllegalStateException when no base URL is set for [hostType]
     */
    fun getRetrofit(hostType: ApiHostType): Retrofit = Retrofit.Builder()
        .baseUrl(checkNotNull(hosts[hostType]) { "No base URL set for $hostType" })
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
