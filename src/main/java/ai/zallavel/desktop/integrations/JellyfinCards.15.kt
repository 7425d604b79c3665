package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import androidx.compose.runtime.Composable

/**
 * Content of the sign-in page: shows the [JellyfinSignInSheet] for the
 * expected server, if any.
 */
@Composable
private fun jellyfinSignInPageContent(
    media: MediaServices,
    expectedServer: JellyfinConfig?,
    onDismiss: () -> Unit,
) {
    // A null expectedServer and the dismiss callback pass straight through; this page holds no
    // state itself.
    JellyfinSignInSheet(media, expectedServer = expectedServer, onDismiss = onDismiss)
}
