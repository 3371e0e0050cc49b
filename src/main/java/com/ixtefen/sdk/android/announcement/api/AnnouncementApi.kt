/*
 * Fetches an announcement list for one announcement type over Retrofit and turns the outcome into
 * an SDK Result. The companion wrapper calls the Retrofit method inside runCatchingError, unwraps
 * the HTTP response, and uses transform to turn server error codes into SDK errors. On success it
 * saves the returned list version in AnnouncementListStorage under the same token, server, region,
 * language and type.
 */
package com.ixtefen.sdk.android.announcement.api

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.announcement.AnnouncementListStorage
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.transform
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

internal interface AnnouncementApi {

    @GET("/announcement/api/v1/navigation/announcement-list")
    suspend fun getNavigationAnnouncementList(
        @Query("app_id") appId: Int = MetaDataProvider.appIdInt,
        @Query("access_token") accessToken: String,
        @Query("app_server_id") serverId: Int,
        @Query("game_region") region: String,
        @Query("language") language: String?,
        @Query("platform_id") channel: Int = MetaDataProvider.channelSource,
        @Query("version") version: String,
        @Query("announcement_type") announcementType: Int,
    ): Response<AnnouncementListResponse>

    companion object {
        // This getter has no backing field, so every access runs it again and calls create on the
        // factory's Retrofit instance.
        private val retrofit: AnnouncementApi
            get() = RetrofitFactory.getRetrofit(ApiHostType.COMMON)
                .create(AnnouncementApi::class.java)

        suspend fun getNavigationAnnouncementList(
            accessToken: String,
            serverId: Int,
            region: String,
            language: String?,
            version: String,
            announcementType: AnnouncementType
        ): Result<AnnouncementListData> {
            val result = runCatchingError {
                retrofit.getNavigationAnnouncementList(
                    accessToken = accessToken,
                    serverId = serverId,
                    region = region,
                    language = language,
                    version = version,
                    announcementType = announcementType.value,
                ).unwrap()
            }.transform {
                // Only 1002 and 1003 map to specific errors; any other code, for example 500,
                // becomes CommonError.SERVER_ERROR.
                when (it.code) {
                    1002 -> CommonError.INVALID_PARAMETERS
                    1003 -> LoginError.INVALID_TOKEN
                    else -> CommonError.SERVER_ERROR
                }
            }
            // The version is saved only on success. A null language is passed as an empty string,
            // so null and "" reach the storage as the same argument.
            if (result is Result.Success) {
                AnnouncementListStorage.setVersion(
                    accessToken,
                    serverId,
                    region,
                    language ?: "",
                    result.data.version,
                    announcementType
                )
            }
            return result
        }
    }
}
