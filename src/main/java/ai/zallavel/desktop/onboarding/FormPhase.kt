package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.jellyfin.JellyfinSignInResult

/**
 * Sign-in lifecycle of one service form.
 */
internal sealed class FormPhase {
    data object Idle : FormPhase()

    data object SigningIn : FormPhase()

    /**
     * Sign-in succeeded; holds the returned Jellyfin result.
     */
    data class SignedIn(
        val result: JellyfinSignInResult,
    ) : FormPhase()

    /**
     * Sign-in failed; [message] names why.
     */
    data class Failed(
        val message: String,
    ) : FormPhase()
}
