package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinSignInResult

/** State of a Jellyfin sign-in attempt. */
sealed class SignInPhase {
    data object Idle : SignInPhase()
    /**
     * Sits between Idle and a SignedIn or Failed outcome, and holds no data.
     */
    data object SigningIn : SignInPhase()
    data class SignedIn(val result: JellyfinSignInResult) : SignInPhase()
    data class Failed(val message: String) : SignInPhase()
}
