package ai.zallavel.desktop.signin

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.AccountIdentity
import ai.zallavel.core.net.HttpResponse
import ai.zallavel.core.net.ServerTransport
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The desktop's account calls: the sign-in button config, the signed-in account, and
 * linking a further sign-in method onto it.
 */
class AccountService(private val transport: ServerTransport) {

    /**
     * Asks the server which buttons to draw. Null when it can't be reached or doesn't
     * answer with success.
     */
    suspend fun config(googleBuilt: Boolean, appleBuilt: Boolean): AccountConfig? =
        call {
            // Sent unauthenticated so the buttons can be fetched before anyone is signed in.
            transport.perform(
                method = "GET",
                path = "v1/account/config",
                label = LABEL,
                authenticated = false,
            )
        }?.let { response ->
            if (response.isSuccess) AccountRules.config(response.body, googleBuilt, appleBuilt) else null
        }

    /**
     * The signed-in account's email (null when blank or missing) and linked providers.
     * Null when it can't be read.
     */
    suspend fun account(): Pair<String?, List<AccountIdentity>>? =
        call {
            transport.perform(method = "GET", path = "v1/account", label = LABEL)
        }?.let { response ->
            if (!response.isSuccess) null
            else response.body?.let { json ->
                json.optJSONObject("account")?.optString("primary_email")
                    ?.takeIf { it.isNotBlank() } to AccountRules.identities(json.optJSONArray("identities"))
            }
        }

    /**
     * Links the provider a sign-in just produced onto the signed-in account. The body's
     * shape differs per provider: Google sends the ID token; Apple sends the identity
     * token with the raw nonce beside it.
     */
    suspend fun link(outcome: BrowserOutcome): AccountAnswer<List<AccountIdentity>> {
        // Only Google and Apple outcomes carry a credential. The others return before any network
        // call.
        val body = when (outcome) {
            is BrowserOutcome.Google -> JSONObject()
                .put("provider", "google")
                .put("id_token", outcome.idToken)
            is BrowserOutcome.Apple -> JSONObject()
                .put("provider", "apple")
                .put("identity_token", outcome.identityToken)
                .put("nonce", outcome.rawNonce)
            // Cancelled / Failed carry no credential to link.
            else -> return AccountAnswer.Refused("Sign-in didn't finish. Try again.")
        }
        val response = call {
            // One attempt only, so the transport doesn't repeat the linking POST.
            transport.perform(
                method = "POST",
                path = "v1/account/identities",
                body = body.toString(),
                label = LABEL,
                attempts = 1,
            )
        } ?: return AccountAnswer.Offline
        // A null from call, meaning unreachable or failed, already became Offline above. Here any
        // answer that isn't success becomes Refused, worded from the body and status.
        return if (response.isSuccess) {
            AccountAnswer.Done(AccountRules.identities(response.body?.optJSONArray("identities")))
        } else {
            AccountAnswer.Refused(AccountRules.refusal(response.body, response.status))
        }
    }

    /** A failed call is logged and answered with null; cancellation still propagates. */
    private suspend fun call(block: suspend () -> HttpResponse?): HttpResponse? = try {
        block()
    } catch (cancelled: CancellationException) {
        // CancellationException is itself an Exception, so it must be rethrown here first, or the
        // catch below would turn a cancelled coroutine into a null result.
        throw cancelled
    } catch (fault: Exception) {
        AppLogger.warning("[Account] ${fault::class.simpleName}: ${fault.message}")
        null
    }

    private companion object {
        /** The transport label for these calls. */
        const val LABEL = "Account"
    }
}
