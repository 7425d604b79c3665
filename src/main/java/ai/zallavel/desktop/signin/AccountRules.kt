package ai.zallavel.desktop.signin

import ai.zallavel.core.net.AccountIdentity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything about the account door that is not Compose: what it may offer,
 * and which identities a member may add.
 */
internal object AccountRules {
    const val HTTP_TOO_MANY_REQUESTS = 429
    const val TOO_MANY_TRIES = "Too many tries. Wait a minute and try again."

    /**
     * The providers both the host's `providers` object and this build allow,
     * or null when the host sent no such object.
     */
    fun config(json: JSONObject?, googleBuilt: Boolean, appleBuilt: Boolean): AccountConfig? {
        // With no providers object the result is null, which availability reads as Unknown. Only
        // an explicit answer with both providers off is Unavailable.
        val providers = json?.optJSONObject("providers") ?: return null
        return AccountConfig(
            google = providers.optBoolean("google") && googleBuilt,
            apple = providers.optBoolean("apple") && appleBuilt,
        )
    }

    /** Whether sign-in is known to be offered. */
    fun availability(config: AccountConfig?): AccountAvailability = when {
        config == null -> AccountAvailability.Unknown
        !config.google && !config.apple -> AccountAvailability.Unavailable
        else -> AccountAvailability.Available
    }

    /** The providers the config allows, in the order of [SignInProvider.entries]. */
    fun signInProviders(config: AccountConfig?): List<SignInProvider> =
        SignInProvider.entries.filter { if (it == SignInProvider.Apple) config?.apple == true else config?.google == true }

    /** What a signed-in member may add: the allowed providers minus the ones already linked. */
    fun addableProviders(config: AccountConfig?, identities: List<AccountIdentity>): List<SignInProvider> {
        val linked = identities.map { it.provider }.toSet()
        // Matching is on the wire name, so an already-linked identity hides its provider from the
        // add list.
        return signInProviders(config).filter { it.wire !in linked }
    }

    /**
     * Which identities a member holds, as one line of words ("Signed in with
     * Google and Apple"), or null when there are none.
     */
    fun methodsLine(identities: List<AccountIdentity>): String? {
        // Identities that share a display name are named once.
        val names = identities.map { it.displayName }.distinct()
        if (names.isEmpty()) return null
        val list = when {
            // One or two names join with "and", and three or more give "A, B, and C".
            names.size <= 2 -> names.joinToString(" and ")
            else -> "${names.dropLast(1).joinToString(", ")}, and ${names.last()}"
        }
        return "Signed in with $list"
    }

    /** The peer's identity list. */
    fun identities(value: JSONArray?): List<AccountIdentity> = AccountIdentity.listFrom(value)

    /**
     * The wording a refusal carries: the `message` inside `detail`, which may be
     * an object or a JSON string. Without one, a 429 gets its own wording and
     * anything else a generic one.
     */
    fun refusal(body: JSONObject?, status: Int): String {
        // A detail sent as a JSON string is parsed here. A string that isn't a JSON object yields
        // no message and falls through to the status wording.
        val candidate = when (val detail = body?.opt("detail")) {
            is JSONObject -> detail
            is String -> runCatching { JSONObject(detail) }.getOrNull()
            else -> null
        }
        val message = candidate?.optString("message")
        // Blank wording counts as none.
        if (!message.isNullOrBlank()) return message

        return if (status == HTTP_TOO_MANY_REQUESTS) {
            TOO_MANY_TRIES
        } else {
            "Sign-in didn't finish. Try again."
        }
    }
}
