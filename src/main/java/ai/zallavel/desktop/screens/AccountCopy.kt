package ai.zallavel.desktop.screens

/**
 * The copy on the account screen.
 */
object AccountCopy {
    /**
     * The account screen's headline and the benefit line that follows it.
     */
    const val HEADLINE = "Use ZallaVel on all your devices"
    const val BENEFIT = "Keep one plan, one household and your requests on every device."
    /** The safety line: none of the account is required on this PC. */
    const val OPTIONAL = "Optional. Everything on this PC works without an account."

    /** Says clearly that signing out loses nothing. */
    const val SIGN_OUT_KEEPS = "Signing out keeps your account and its data."

    /**
     * Status lines shown while sign-in or sign-out steps are in flight.
     */
    const val PREPARING = "Sign-in will be ready in a moment."
    const val BROWSER_WAIT = "Continue in your browser to finish signing in."
    const val LINK_WAIT = "Continue in your browser to finish."
    const val SIGNING_OUT = "Signing out."

    /** Names the account when there is no email to show. */
    const val ACCOUNT_FALLBACK = "Your ZallaVel account"

    /** Ends with an ellipsis: it leads on to a confirmation. */
    const val SIGN_OUT_ELLIPSIS = "Sign Out…"

    /** The sign-out confirmation: the question and its button. */
    const val SIGN_OUT_QUESTION = "Sign out of ZallaVel?"
    /**
     * No ellipsis: this button is the confirmation itself.
     */
    const val SIGN_OUT = "Sign Out"

    /** Adding another sign-in method. */
    const val ADD_TITLE = "Add another way to sign in"
    /**
     * "Either one" means the current sign-in method or the one being added.
     */
    const val ADD_NOTE = "Either one opens this account on any device."
    const val CANCEL = "Cancel"

    /** The failure text used by the error preview. */
    const val PREVIEW_ERROR = "Sign-in didn't finish. Check your connection and try again."

    /**
     * Generic example address for the screenshot previews ([AccountPreview]).
     */
    const val PREVIEW_EMAIL = "alex@example.com"
}
