package ai.zallavel.desktop.signin

/**
 * What the system browser brought back, for the sign-in provider that was started.
 */
sealed interface BrowserOutcome {
    data class Google(val idToken: String) : BrowserOutcome
    /**
     * The raw nonce travels with the identity token when linking.
     */
    data class Apple(val identityToken: String, val rawNonce: String) : BrowserOutcome
    data object Cancelled : BrowserOutcome
    data class Failed(val message: String) : BrowserOutcome
}
