package ai.zallavel.core.household

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.server.HouseholdProfilesServerClient
import ai.zallavel.core.server.WatchlistServerClient
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** The server refused a household action; the message is the server's wording, shown as is. */
class HouseholdActionException(message: String) : Exception(message)

/** The household-wide member defaults the owner sets. */
data class HouseholdSettings(
    /** The highest age rating members without a limit of their own may request. */
    val householdMaxAge: Int,
    /** Whether members may grab another release of something already in the library. */
    val reGrabAllowedForMembers: Boolean,
)

/**
 * The household's writes and the reads only the household page needs, on the app server.
 *
 * A refusal is thrown as [HouseholdActionException] with the server's wording; a server that
 * can't be reached throws the transport's network error.
 */
class HouseholdActions(
    private val transport: ServerTransport,
    private val profiles: HouseholdProfilesServerClient,
    private val watchlist: WatchlistServerClient,
    /** Runs after an invite is created. */
    private val onInviteCreated: suspend () -> Unit,
) {
    /** Leaves [householdId]. Returns the ids of the households the account is no longer in. */
    suspend fun leaveHousehold(householdId: String): Collection<String> {
        val left = call("POST", "v1/household/leave", JSONObject().put("household_id", householdId))
            .optJSONArray("left") ?: return emptyList()
        return (0 until left.length()).map { left.optString(it) }
    }

    /** The member profiles of [householdId] as roster extras, by user id. */
    suspend fun memberExtras(householdId: String): Map<String, MemberExtras> =
        profiles.fetchMemberProfiles(householdId).mapValues { (_, profile) ->
            MemberExtras(profile.icon, profile.plexInviteEmail)
        }

    /** How many watchlist items each of [userIds] added; zero for someone who added none. */
    suspend fun itemCounts(userIds: List<String>): Map<String, Int?> {
        val added = watchlist.fetchAll(userIds).groupingBy { it.addedByUserId }.eachCount()
        return userIds.associateWith { added[it] ?: 0 }
    }

    /** The owner's member defaults; null when none were saved. */
    suspend fun householdSettings(userIds: List<String>): HouseholdSettings? =
        watchlist.fetchHouseholdSettings(userIds)?.let {
            HouseholdSettings(
                householdMaxAge = it.optInt("max_age", NO_AGE_LIMIT),
                reGrabAllowedForMembers = it.optBoolean("re_grab_allowed"),
            )
        }

    /** The media server the household watches from. */
    suspend fun activeMediaServer(): ActiveMediaServer =
        ActiveMediaServer.fromWire(call("GET", "v1/media-server"))

    /** Saves the member defaults; a null value leaves that default as it is. */
    suspend fun saveMemberDefaults(
        ownerId: String,
        userIds: List<String>,
        newDefaultMaxAge: Int? = null,
        newReGrabAllowed: Boolean? = null,
    ) {
        val body = JSONObject().put("owner_id", ownerId)
        newDefaultMaxAge?.let { body.put("max_age", it) }
        newReGrabAllowed?.let { body.put("re_grab_allowed", it) }
        call("PUT", "v1/watchlist/settings?user_ids=" + encode(userIds.joinToString(",")), body)
    }

    /** Sets [memberId]'s highest age rating; null clears it. */
    suspend fun setMaxAge(ownerId: String, memberId: String, maxAge: Int?) {
        call("PATCH", serverPath("v1/households", ownerId, "members", memberId), JSONObject().put("max_age", maxAge ?: JSONObject.NULL))
    }

    /** Sets [memberId]'s daily request limit; null clears it. */
    suspend fun setRequestLimit(ownerId: String, memberId: String, limit: Int?) {
        call("PATCH", serverPath("v1/households", ownerId, "members", memberId), JSONObject().put("request_limit", limit ?: JSONObject.NULL))
    }

    /** Hands the household to [memberId]; the names are how each of them reads on the roster afterwards. */
    suspend fun transferOwnership(ownerId: String, memberId: String, memberName: String, selfId: String, selfName: String) {
        call(
            "POST",
            serverPath("v1/households", ownerId, "transfer"),
            JSONObject()
                .put("new_owner_id", memberId)
                .put("new_owner_name", memberName)
                .put("self_id", selfId)
                .put("self_name", selfName),
        )
    }

    /** Sets [userId]'s roster icon. */
    suspend fun setIcon(householdId: String, userId: String, icon: String) {
        call("PUT", serverPath("v1/households", householdId, "profiles", userId), JSONObject().put("icon", icon))
    }

    /** Creates an invite for [name], with a Jellyfin user for whoever takes it up when [grantJellyfin]. */
    suspend fun createInvite(name: String, grantJellyfin: Boolean): PendingInvite {
        val json = call("POST", "v1/invites", JSONObject().put("name", name).put("grant_jellyfin", grantJellyfin))
        val invite = PendingInvite(json.optString("id"), json.optString("code"), json.optString("name", name))
        // The invite exists by now, so a failure afterwards must not read as a failed invite.
        try {
            onInviteCreated()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            AppLogger.warning("[Household] After creating an invite: ${e.message}")
        }
        return invite
    }

    /** Records the Plex email an invite's library share went to. */
    suspend fun updateInvitePlexEmail(code: String, name: String, email: String) {
        call("PATCH", serverPath("v1/invites", code), JSONObject().put("name", name).put("plex_email", email))
    }

    /** Records that [memberId]'s Plex library share went to [email]. */
    suspend fun recordPlexShare(ownerId: String, memberId: String, email: String) {
        call("PUT", serverPath("v1/households", ownerId, "profiles", memberId), JSONObject().put("plex_invite_email", email))
    }

    /** Gives [memberId] a Jellyfin user on the household's server. */
    suspend fun grantJellyfinAccess(ownerId: String, memberId: String) {
        call("POST", serverPath("v1/households", ownerId, "members", memberId, "jellyfin"), JSONObject())
    }

    /** One call: the answer's body (empty when it has none), or the refusal thrown. */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val response = transport.perform(method, path, body?.toString(), label = LABEL)
        if (!response.isSuccess) throw refusal(response)
        return response.body ?: JSONObject()
    }

    private fun refusal(response: HttpResponse) =
        HouseholdActionException(response.refusalMessage() ?: "The server answered HTTP ${response.status}.")

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    private companion object {
        const val LABEL = "Household"

        /** The maximum age that allows every rating. */
        const val NO_AGE_LIMIT = 99
    }
}
