package ai.zallavel.core.server

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import ai.zallavel.core.net.objects
import ai.zallavel.core.net.query
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.net.stringOrNull
import org.json.JSONArray
import org.json.JSONObject

/** What the household keeps about one member beyond the roster. */
data class MemberProfile(val name: String?, val icon: String?, val plexInviteEmail: String?, val jellyfin: Boolean = false)

/** The household's member profiles. */
class HouseholdProfilesServerClient(private val transport: ServerTransport) {

    /** Profiles of [householdId]'s members by user id. */
    suspend fun fetchMemberProfiles(householdId: String): Map<String, MemberProfile> {
        val profiles = transport.json("GET", serverPath("v1/households", householdId, "profiles"), "Household")
            .optJSONObject("profiles") ?: return emptyMap()
        return profiles.keySet().associateWith { userId ->
            val json = profiles.getJSONObject(userId)
            MemberProfile(json.stringOrNull("name"), json.stringOrNull("icon"), json.stringOrNull("plex_invite_email"), json.optBoolean("jellyfin"))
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

/**
 * A curated list as the server keeps it. [filter] is the list's filter as the client wrote it;
 * [refreshedAt] is epoch seconds of the last refresh, when [lastAdded] titles joined and
 * [lastRemoved] left; [refreshError] tells why the last refresh failed.
 */
data class CuratedListRecord(
    val id: String,
    val name: String,
    val mediaType: String?,
    val itemCount: Int?,
    val ownerUserId: String?,
    val filter: JSONObject? = null,
    val requestsNewTitles: Boolean = false,
    val feedUrl: String? = null,
    val refreshedAt: Double? = null,
    val lastAdded: Int = 0,
    val lastRemoved: Int = 0,
    val refreshError: String? = null,
)

/** The household's curated lists. */
class CuratedListServerClient(
    private val transport: ServerTransport,
    private val householdUserIds: () -> List<String>,
) {
    /** The household's lists, and the ids of the ones this user pinned. */
    suspend fun lists(): Pair<List<CuratedListRecord>, List<String>> {
        val json = transport.json("GET", "v1/curated-lists" + query("user_ids" to householdUserIds().joined()), LABEL)
        return json.optJSONArray("lists").objects().map(::record) to strings(json.optJSONArray("pinned"))
    }

    /** Stores a new list of [mediaType] ("movie", "tv" or "all") for this user. */
    suspend fun create(name: String, mediaType: String, filter: JSONObject, requestsNewTitles: Boolean): CuratedListRecord =
        record(transport.json("POST", "v1/curated-lists", LABEL, fields(name, mediaType, filter, requestsNewTitles)))

    /** Replaces the name, type, filter and request flag of list [id]; only its owner may. */
    suspend fun update(id: String, name: String, mediaType: String, filter: JSONObject, requestsNewTitles: Boolean): CuratedListRecord =
        record(transport.json("PUT", serverPath("v1/curated-lists", id), LABEL, fields(name, mediaType, filter, requestsNewTitles)))

    suspend fun delete(id: String) {
        transport.json("DELETE", serverPath("v1/curated-lists", id), LABEL)
    }

    /** Pins list [id] to this user's Discover, or unpins it; answers the ids pinned now. */
    suspend fun setPinned(id: String, pinned: Boolean): List<String> =
        strings(transport.json("PUT", serverPath("v1/curated-lists", id, "pin"), LABEL, JSONObject().put("pinned", pinned)).optJSONArray("pinned"))

    /** The titles list [id] holds, as TMDB list entries with their `media_type`. */
    suspend fun items(id: String): List<JSONObject> =
        transport.json("GET", serverPath("v1/curated-lists", id, "items"), LABEL).optJSONArray("items").objects()

    /**
     * Reports a refresh of list [id]: its titles now ([items], TMDB list entries), or, with
     * [refreshError], why they couldn't be found (the titles held stay). Answers the list with
     * what joined and left.
     */
    suspend fun saveItems(id: String, items: List<JSONObject>?, refreshError: String?): CuratedListRecord {
        val body = JSONObject().put("refresh_error", refreshError ?: JSONObject.NULL)
        if (items != null) body.put("items", JSONArray(items))
        return record(transport.json("PUT", serverPath("v1/curated-lists", id, "items"), LABEL, body))
    }

    private fun fields(name: String, mediaType: String, filter: JSONObject, requestsNewTitles: Boolean) = JSONObject()
        .put("name", name).put("media_type", mediaType).put("filter", filter).put("requests_new_titles", requestsNewTitles)

    private fun record(json: JSONObject) = CuratedListRecord(
        id = json.optString("id"),
        name = json.optString("name"),
        mediaType = json.stringOrNull("media_type"),
        itemCount = json.intOrNull("item_count"),
        ownerUserId = json.stringOrNull("owner_user_id"),
        filter = json.optJSONObject("filter"),
        requestsNewTitles = json.optBoolean("requests_new_titles"),
        feedUrl = json.stringOrNull("feed_url"),
        refreshedAt = if (json.isNull("refreshed_at")) null else json.optDouble("refreshed_at"),
        lastAdded = json.optInt("last_added"),
        lastRemoved = json.optInt("last_removed"),
        refreshError = json.stringOrNull("refresh_error"),
    )

    private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

    private companion object {
        const val LABEL = "CuratedLists"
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
