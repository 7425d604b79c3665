package ai.zallavel.core.net

import org.json.JSONArray
import org.json.JSONObject

/** One person in a household. */
data class Member(
    val userId: String,
    val name: String?,
    val isOwner: Boolean,
    /** The highest age rating this member may request; null for no limit. */
    val maxAge: Int? = null,
    /** Requests allowed per period; null for no limit. */
    val requestLimit: Int? = null,
    /** When the member joined, as the server wrote it. */
    val joinedAt: String? = null,
    /** The invite the member joined through; null for the owner. */
    val inviteId: String? = null,
)

/** An invite not yet taken up. */
data class PendingInvite(val id: String, val code: String, val name: String)

/**
 * The household as `GET v1/household` answers it, seen from the signed-in user ([userId]).
 */
data class HouseholdInfo(
    /** The household's id (its owner's user id); null when the user is in none. */
    val householdId: String?,
    val userId: String,
    /** A member's: the code of the invite they joined with; else the user's own code. */
    val inviteCode: String,
    val myName: String?,
    val members: List<Member>,
    val liveInvites: List<PendingInvite>,
) {
    /** Everyone but the viewer. */
    val otherMembers: List<Member> get() = members.filter { it.userId != userId }

    /** Whether the viewer belongs to someone else's household. */
    fun isMember(): Boolean = householdId != null && members.any { it.userId == userId && !it.isOwner }

    /** Whether another member (not [exceptUserId]) already goes by [name], case and edges ignored. */
    fun isNameTaken(name: String, exceptUserId: String): Boolean =
        members.any { it.userId != exceptUserId && it.name?.trim().equals(name.trim(), ignoreCase = true) }

    companion object {
        fun from(json: JSONObject): HouseholdInfo = HouseholdInfo(
            householdId = json.stringOrNull("household_id"),
            userId = json.optString("user_id"),
            inviteCode = json.optString("invite_code"),
            myName = json.stringOrNull("my_name"),
            members = json.optJSONArray("members").objects().map {
                Member(
                    userId = it.optString("user_id"),
                    name = it.stringOrNull("name"),
                    isOwner = it.optBoolean("is_owner"),
                    maxAge = it.intOrNull("max_age"),
                    requestLimit = it.intOrNull("request_limit"),
                    joinedAt = it.stringOrNull("joined_at"),
                    inviteId = it.stringOrNull("invite_id"),
                )
            },
            liveInvites = json.optJSONArray("live_invites").objects().map {
                PendingInvite(it.optString("id"), it.optString("code"), it.optString("name"))
            },
        )
    }
}

/** The objects of a JSON array, skipping anything else; empty for null. */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
