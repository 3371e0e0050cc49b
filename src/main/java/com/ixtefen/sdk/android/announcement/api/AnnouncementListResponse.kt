/*
 * Binds BaseResponse to AnnouncementListData so Gson has a concrete type; @Keep preserves it
 * through shrinking.
 */
package com.ixtefen.sdk.android.announcement.api

import androidx.annotation.Keep
import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.http.BaseResponse

@Keep
internal class AnnouncementListResponse : BaseResponse<AnnouncementListData>()
