package ai.zallavel.desktop

import ai.zallavel.core.net.AccountIdentity
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Session
import ai.zallavel.desktop.signin.AccountAvailability
import ai.zallavel.desktop.signin.AccountConfig
import ai.zallavel.desktop.signin.AccountRules

/**
 * The account state, as one immutable value.
 */
data class AccountState(
    val starting: Boolean = true,
    val session: Session? = null,
    val entitlement: Entitlement? = null,
    val household: HouseholdInfo? = null,
    val loadError: String? = null,
    val loading: Boolean = false,
    val config: AccountConfig? = null,
    val accountEmail: String? = null,
    val identities: List<AccountIdentity> = emptyList(),
    val preparing: Boolean = false,
    /**
     * True when the plan read failed after the offline grace lapsed, so the held
     * entitlement was dropped to the free tier instead of being confirmed.
     */
    val planUnconfirmed: Boolean = false,
) {
    /**
     * This is worked out from config on every read, so it follows config changes without being
     * stored. A null config goes to the rules as is.
     */
    val availability: AccountAvailability get() = AccountRules.availability(config)

    /** The account e-mail to show: the read one, else the session's when not blank. */
    val shownEmail: String?
        get() = accountEmail ?: session?.accountEmail?.takeUnless { it.isBlank() }

    /**
     * A missing session counts as signed out.
     */
    val signedIn: Boolean get() = session?.signedIn == true
}
