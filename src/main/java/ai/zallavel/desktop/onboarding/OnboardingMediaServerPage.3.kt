package ai.zallavel.desktop.onboarding

import ai.zallavel.core.media.jellyfin.JellyfinSignInResult
import androidx.compose.runtime.Composable

/**
 * The "connected" block shown once signed in. It names the linked server (falling back to
 * "Jellyfin") and the signed-in user, offers Change account unless the activation is still
 * working, then renders the per-server content.
 */
@Composable
private fun SignedInBlock(
    result: JellyfinSignInResult,
    activation: Activation,
    isOwner: Boolean,
    onRetry: () -> Unit,
    onChangeAccount: () -> Unit,
) {
    // While activation is Working the account action is hidden, so onChangeAccount can't fire
    // until activation settles.
    MediaServerSignedInBlock(
        serverName = result.connection.config.serverName ?: "Jellyfin",
        subtitle = "Signed in as " + result.connection.userName,
        onChangeAccount = onChangeAccount,
        showAccountAction = activation != Activation.Working,
    ) {
        // Only the content receives isOwner and onRetry; the header depends on activation alone.
        SignedInBlockContent(result, activation, isOwner, onRetry)
    }
}
