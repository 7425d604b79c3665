package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.net.stringOrNull
import org.json.JSONArray

/** What the household keeps about one member beyond the roster. */
data class MemberProfile(val name: String?, val icon: String?, val plexInviteEmail: String?)

/** The household's member profiles. */
class HouseholdProfilesServerClient(private val transport: ServerTransport) {

    /** Profiles of [householdId]'s members by user id. */
    suspend fun fetchMemberProfiles(householdId: String): Map<String, MemberProfile> {
        val profiles = transport.json("GET", serverPath("v1/households", householdId, "profiles"), "Household")
            .optJSONObject("profiles") ?: return emptyMap()
        return profiles.keySet().associateWith { userId ->
            val json = profiles.getJSONObject(userId)
            MemberProfile(json.stringOrNull("name"), json.stringOrNull("icon"), json.stringOrNull("plex_invite_email"))
        }
    }
}

/** A member's request for one episode. [requestedAt] is epoch seconds. */
data class EpisodeRequestRecord(
    val id: String,
    val userId: String,
    val tmdbId: Int,
    val showTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val status: String,
    val requestedAt: Double,
)

/** The household's episode requests. */
class EpisodeRequestServerClient(private val transport: ServerTransport) {

    /** The requests of [userIds] still waiting. */
    suspend fun fetchPending(userIds: Collection<String>): List<EpisodeRequestRecord> =
        transport.json("GET", "v1/episode-requests" + query("user_ids" to userIds.joined(), "status" to "pending"), "EpisodeRequests")
            .optJSONArray("requests").objects().map {
                EpisodeRequestRecord(
                    id = it.optString("id"),
                    userId = it.optString("user_id"),
                    tmdbId = it.optInt("tmdb_id"),
                    showTitle = it.optString("show_title"),
                    seasonNumber = it.optInt("season_number"),
                    episodeNumber = it.optInt("episode_number"),
                    status = it.optString("status"),
                    requestedAt = it.optDouble("requested_at", 0.0),
                )
            }
}

/** A curated list as the server lists it. */
data class CuratedListRecord(val id: String, val name: String, val mediaType: String?, val itemCount: Int?, val ownerUserId: String?)

/** The household's curated lists. */
class CuratedListServerClient(
    private val transport: ServerTransport,
    private val householdUserIds: () -> List<String>,
) {
    /** The household's lists, and the ids of the pinned ones. */
    suspend fun lists(): Pair<List<CuratedListRecord>, List<String>> {
        val json = transport.json("GET", "v1/curated-lists" + query("user_ids" to householdUserIds().joined()), "CuratedLists")
        val lists = json.optJSONArray("lists").objects().map {
            CuratedListRecord(it.optString("id"), it.optString("name"), it.stringOrNull("media_type"), it.intOrNull("item_count"), it.stringOrNull("owner_user_id"))
        }
        val pinned = json.optJSONArray("pinned") ?: JSONArray()
        return lists to (0 until pinned.length()).map { pinned.optString(it) }
    }
}

/** One rename the user's apps made. [date] is epoch seconds. */
data class RenameHistoryRecord(
    val id: String,
    val date: Double,
    val originalFilename: String,
    val renamedFilename: String,
    val mediaType: String?,
    val tmdbId: Int?,
    val title: String?,
)

/** The user's rename history on the server. */
class RenameHistoryServerClient(private val transport: ServerTransport) {

    /** The newest [limit] renames. */
    suspend fun fetchAll(limit: Int): List<RenameHistoryRecord> =
        transport.json("GET", "v1/rename-history" + query("limit" to limit), "RenameHistory").optJSONArray("entries").objects().map {
            RenameHistoryRecord(
                id = it.optString("id"),
                date = it.optDouble("date", 0.0),
                originalFilename = it.optString("original_filename"),
                renamedFilename = it.optString("renamed_filename"),
                mediaType = it.stringOrNull("media_type"),
                tmdbId = it.intOrNull("tmdb_id"),
                title = it.stringOrNull("title"),
            )
        }
}

/** Another device linked to the user. [linkedAt] is epoch seconds. */
data class LinkedDevice(val deviceId: String, val name: String, val platform: String?, val linkedAt: Double)

/** The devices linked to a user. */
class DeviceLinkServerClient(private val transport: ServerTransport) {

    suspend fun listLinkedDevices(userId: String): List<LinkedDevice> =
        transport.json("GET", serverPath("v1/device-links", userId), "DeviceLinks").optJSONArray("devices").objects().map {
            LinkedDevice(it.optString("device_id"), it.optString("name"), it.stringOrNull("platform"), it.optDouble("linked_at", 0.0))
        }
}
