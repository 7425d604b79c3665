package ai.zallavel.core.net

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * The signed-in account's plan and household, read from the server.
 */
class SettingsRepository(
    private val transport: ServerTransport,
    private val auth: AuthRepository,
) {
    /**
     * The plan: [EntitlementRead.SignedOut] when no account is signed in or its session ended on the
     * way, [EntitlementRead.Failed] when the server could not be asked or did not answer with one.
     */
    suspend fun readEntitlement(): EntitlementRead {
        if (!auth.session().signedIn) return EntitlementRead.SignedOut
        val response = try {
            transport.perform("GET", "v1/entitlement", label = LABEL)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[$LABEL] Plan read failed: ${e::class.simpleName}: ${e.message}")
            return EntitlementRead.Failed(null)
        }
        val body = response.body
        return when {
            // The transport renews the token first, and a refused renewal signs the account out.
            response.status == HTTP_UNAUTHORIZED || !auth.session().signedIn -> EntitlementRead.SignedOut
            response.isSuccess && body != null -> EntitlementRead.Confirmed(Entitlement.from(body), response.serverDateMs)
            else -> EntitlementRead.Failed(response.serverDateMs)
        }
    }

    /** The household as the signed-in user sees it. Throws [OrgoApiException] on a refusal. */
    suspend fun household(): HouseholdInfo {
        val response = transport.perform("GET", "v1/household", label = LABEL)
        val body = response.body
        if (!response.isSuccess || body == null) throw response.failure()
        return HouseholdInfo.from(body)
    }

    /** The status of the invite [code] ("accepted", "removed", "left"...); null when the server has no such invite. */
    suspend fun inviteStatus(code: String): String? {
        val response = transport.perform("GET", serverPath("v1/invites", code, "status"), label = LABEL)
        if (response.status == HTTP_NOT_FOUND) return null
        if (!response.isSuccess) throw response.failure()
        return response.body?.stringOrNull("status")
    }

    /** Renames [memberUserId] on the roster of [householdId] (an owner action). */
    suspend fun renameMember(householdId: String, memberUserId: String, name: String) {
        call("PATCH", serverPath("v1/households", householdId, "members", memberUserId), JSONObject().put("name", name))
    }

    /**
     * Removes [member] from the signed-in owner's household. The answer names the Plex email the
     * member's invite shared the library with, so its share can be revoked.
     */
    suspend fun removeMember(member: Member): MemberRemoval {
        val householdId = auth.session().userId.orEmpty()
        val body = call("DELETE", serverPath("v1/households", householdId, "members", member.userId))
        return MemberRemoval(body.stringOrNull("invite_plex_email"))
    }

    /** Revokes the pending invite [inviteId] (an owner action). */
    suspend fun revokeInvite(inviteId: String) {
        call("DELETE", serverPath("v1/invites", inviteId))
    }

    /** Saves the signed-in user's own display name in [householdId]. */
    suspend fun saveName(householdId: String, name: String) {
        val userId = auth.session().userId.orEmpty()
        call("PUT", serverPath("v1/households", householdId, "profiles", userId), JSONObject().put("name", name))
    }

    /** One write: the answer's body (empty when it has none), or the refusal thrown as [OrgoApiException]. */
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val response = transport.perform(method, path, body?.toString(), label = LABEL)
        if (!response.isSuccess) throw response.failure()
        return response.body ?: JSONObject()
    }

    private companion object {
        const val LABEL = "Settings"
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_NOT_FOUND = 404
    }
}

/** What removing a member gave: the Plex email their invite shared the library with, if any. */
data class MemberRemoval(val invitePlexEmail: String?)
