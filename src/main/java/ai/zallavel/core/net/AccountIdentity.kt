package ai.zallavel.core.net

import org.json.JSONArray

/** One sign-in method linked to the account: [provider] is its wire name ("google", "apple"). */
data class AccountIdentity(val provider: String, val email: String?) {

    /** The provider's name as shown: "Google", "Apple". */
    val displayName: String
        get() = when (provider) {
            "google" -> "Google"
            "apple" -> "Apple"
            else -> provider.replaceFirstChar { it.uppercase() }
        }

    companion object {
        /** The identities of a server list; entries without a provider are skipped. */
        fun listFrom(array: JSONArray?): List<AccountIdentity> =
            array.objects().mapNotNull { json ->
                json.stringOrNull("provider")?.let { AccountIdentity(it.lowercase(), json.stringOrNull("email")) }
            }
    }
}
