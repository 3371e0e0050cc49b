/*
 * Caches announcement lists in memory by a two-step lookup: a version string is found from the
 * request's token, server, region, language and type, and that version then finds list data within
 * a per-type repository. Both lookups use concurrent maps, and data is cloned when stored and when
 * read. getVersion returns null until setVersion has run for the same request fields.
 */
package com.ixtefen.sdk.android.announcement

import com.ixtefen.sdk.android.announcement.model.AnnouncementListData
import com.ixtefen.sdk.android.announcement.model.AnnouncementType
import java.util.concurrent.ConcurrentHashMap

internal object AnnouncementListStorage {
    /**
     * Data class equality means requests with equal fields share one version entry; the type is
     * kept as its int value.
     */
    private data class AnnouncementRequestParam(val accessToken: String,
        val serverId: Int,
        val region: String,
        val language: String,
        val announcementType: Int)

    private val versions = ConcurrentHashMap<AnnouncementRequestParam, String>()
    private val dataRepositories = ConcurrentHashMap<AnnouncementType, AnnouncementRepository>()

    private class AnnouncementRepository {
        val data = ConcurrentHashMap<String, AnnouncementListData>()
    }

    fun getVersion(accessToken: String, serverId: Int, region: String, language: String, announcementType: AnnouncementType): String? {
        return versions[AnnouncementRequestParam(accessToken, serverId, region, language, announcementType.value)]
    }

    fun setVersion(accessToken: String, serverId: Int, region: String, language: String, version: String, announcementType: AnnouncementType) {
        versions[AnnouncementRequestParam(accessToken, serverId, region, language, announcementType.value)] = version
    }

    fun getAnnouncementListData(version: String, announcementType: AnnouncementType): AnnouncementListData? {
        // Returns a clone, so a caller's changes never reach the cached copy; null when the type
        // or version is absent.
        return dataRepositories[announcementType]?.data?.get(version)?.clone()
    }

    fun setAnnouncementListData(version: String, data: AnnouncementListData, announcementType: AnnouncementType) {
        // The type's repository is created on first store; storing again under the same version
        // replaces the earlier data.
        val repository = dataRepositories.getOrPut(announcementType) { AnnouncementRepository() }
        val clonedData = data.clone() // Clone data before storing

        repository.data[version] = clonedData
    }
}
