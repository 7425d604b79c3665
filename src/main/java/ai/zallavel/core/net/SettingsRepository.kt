package ai.zallavel.core.net

import ai.zallavel.core.logging.AppLogger
import kotlinx.coroutines.CancellationException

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

    private companion object {
        const val LABEL = "Settings"
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_NOT_FOUND = 404
    }
}
