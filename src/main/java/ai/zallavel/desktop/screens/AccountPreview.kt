package ai.zallavel.desktop.screens

import ai.zallavel.core.net.AccountIdentity
import ai.zallavel.desktop.AccountState
import ai.zallavel.desktop.signin.AccountAvailability
import ai.zallavel.desktop.signin.AccountConfig

/**
 * Screenshot states of the account screen, picked by the ORGO_ACCOUNT_PREVIEW environment variable.
 * With the variable unset, every override passes the real state through.
 */
enum class AccountPreview {
    /** A sign-in in flight. */
    Working,

    /** Sign-in still getting ready. */
    Preparing,

    /** Sign-in failed. */
    Error,

    /** A signed-in account. */
    SignedIn,

    /** A signed-in account, for the sign-out confirmation. */
    SignOut,

    /** The account is available and nobody is signed in yet. */
    Ready,
    /**
     * This semicolon ends the entry list and is required before the companion object.
     */
    ;

    /**
     * current is read once, when the class loads. Changing the variable later has no effect on a
     * running process.
     */
    companion object {
        /** Null when the variable is unset or misspelled: every preview key is inert without it. */
        val current: AccountPreview? =
            System.getenv("ORGO_ACCOUNT_PREVIEW")
                ?.let { raw -> entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } }

        /** Every preview shows both sign-in providers. */
        private val bothProviders = AccountConfig(true, true)

        /**
         * Same address as AccountCopy.PREVIEW_EMAIL. Keep the two matching.
         */
        private const val PREVIEW_EMAIL = "alex@example.com"

        /** True for the previews that show a signed-in account. */
        val showsSignedIn: Boolean
            get() = current == SignedIn || current == SignOut

        /**
         * Any active preview forces both providers, including the status-only previews.
         */
        fun config(state: AccountState): AccountConfig? =
            if (current != null) bothProviders else state.config

        /**
         * Signed-in previews show one "apple" identity with a null second field. Other previews
         * keep the real identities.
         */
        fun identities(state: AccountState): List<AccountIdentity> =
            if (showsSignedIn) listOf(AccountIdentity("apple", null)) else state.identities

        fun email(state: AccountState): String? = if (showsSignedIn) PREVIEW_EMAIL else state.shownEmail

        /**
         * Any active preview counts as available, so the screen renders even when the account is
         * unavailable.
         */
        fun available(state: AccountState): Boolean =
            current != null || state.availability == AccountAvailability.Available

        /** The preview's status, or [real] when no status preview is active. */
        fun status(real: AccountStatus): AccountStatus =
            when (current) {
                // SignedIn and SignOut have no branch here and keep the real status. Only their
                // identity and email are overridden.
                Working -> AccountStatus.Working
                Preparing -> AccountStatus.Preparing
                Error -> AccountStatus.Failed(AccountCopy.PREVIEW_ERROR)
                Ready -> AccountStatus.Idle
                else -> real
            }
    }
}
