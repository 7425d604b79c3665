package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.ActiveMediaServer
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.settings.SettingsTourTarget
import ai.zallavel.desktop.settings.tourTarget
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Renders the card of the active media server, plus the card for the other
// server where it applies.
@Composable
fun MediaServerCards(
    media: MediaServices,
    navigator: SettingsPaneNavigator,
    isHouseholdOwner: Boolean,
) {
    // Recomposes whenever the active server changes, swapping which cards are shown.
    val active by media.activeServer.flow.collectAsState()
    // Plex sign-in progress, hoisted out of the branch so it outlives the card.
    val isAuthenticatingPlex = remember { mutableStateOf(false) }
    // The Plex sign-in error, hoisted out of the branch the same way.
    val plexAuthError = remember { mutableStateOf<String?>(null) }

    // Copying the delegated state into a local lets the `is` check smart-cast it, so
    // `current.config` is readable; a delegated property can't be smart-cast.
    when (val current = active) {
        is ActiveMediaServer.Jellyfin -> {
            TourTargeted(SettingsTourTarget.MediaServerInUse) {
                JellyfinIntegrationCard(media, navigator, current.config)
            }
            // With the Plex flag off, a Jellyfin household sees only its own card and the tour has
            // no `OtherMediaServer` anchor.
            if (media.settings.plexFeatureEnabled) {
                TourTargeted(SettingsTourTarget.OtherMediaServer) {
                    PlexInactiveCard(media, navigator, current.config)
                }
            }
        }
        else -> {
            // This branch covers every value other than Jellyfin, not just Plex. `isInUse`
            // tells the Plex card whether it is the one in use.
            if (media.settings.plexFeatureEnabled) {
                TourTargeted(SettingsTourTarget.MediaServerInUse) {
                    PlexIntegrationCard(
                        media, navigator, isInUse = current.isPlex,
                        isAuthenticating = isAuthenticatingPlex,
                        authError = plexAuthError,
                    )
                }
            }
            // The Jellyfin sign-in card is household-owner-only and shows only
            // while Plex is the active server.
            if (current.isPlex && isHouseholdOwner) {
                // Each branch tags at most one card per tour target, so the tour always finds a
                // single `OtherMediaServer` anchor, or none.
                TourTargeted(SettingsTourTarget.OtherMediaServer) {
                    JellyfinSignInCard(media, navigator)
                }
            }
        }
    }
}

/**
 * Wraps [content] in a full-width box tagged as [target] for the settings tour
 * (see `tourTarget`).
 */
@Composable
fun TourTargeted(target: SettingsTourTarget, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().tourTarget(target),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Shared trailing badge for the media-server cards: a filled checkmark-circle glyph
 * (when in use) followed by a sentence-case label, always paired so the role is
 * never conveyed by colour alone. The checkmark carries `secondaryText` colour.
 * The merged semantics expose the role as one a11y node.
 */
@Composable
internal fun MediaServerRoleBadge(inUse: Boolean) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // This description replaces the merged child text, so screen readers read one full
            // sentence instead of the short label.
            contentDescription = if (inUse) "In use as the household's media server" else "Not in use as the household's media server"
        },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the server is not in use, the glyph is left out and the label alone carries the
        // role.
        if (inUse) MacGlyph(IntegrationGlyphs.checkmarkCircleFill, MacTokens.IconSize.sm, colors.secondaryText)
        Text(if (inUse) "In use" else "Not in use", style = MacType.caption, color = colors.secondaryText)
    }
}
