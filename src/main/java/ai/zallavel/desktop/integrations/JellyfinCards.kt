package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import java.net.URI
import java.text.NumberFormat

const val JELLYFIN_NOTE =
    "Jellyfin is a free, open media server. Your household can watch on it " +
        "or on Plex, and switch between the two."
const val JELLYFIN_LEARN_MORE_URL = "https://jellyfin.org"

/** Host and port of the URL, or the URL itself when it has no host. */
fun jellyfinHostLabel(url: String): String {
    val uri = runCatching { URI(url) }.getOrNull()
    val host = uri?.host ?: return url
    // URI reports port -1 when none is written, so a URL without a port shows only the host.
    return if (uri.port >= 0) "$host:${uri.port}" else host
}

/**
 * Uses the default locale's grouping; 12345 shows as "12,345" in a US locale.
 */
private fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

/**
 * Only exactly 1 takes the singular, so zero reads "0 items".
 */
private fun count(n: Int, one: String, many: String): String = "${formatted(n)} ${if (n == 1) one else many}"

@Composable
fun JellyfinLinkBadge(link: JellyfinLinkState) {
    val m = Mac.colors
    when (link) {
        JellyfinLinkState.Connected -> IntegrationStatusBadge("Connected", IntegrationBadgeIndicator.Dot(m.iconSuccess), m.iconSuccess)
        JellyfinLinkState.Checking -> IntegrationStatusBadge("Checking", IntegrationBadgeIndicator.Spinner, m.secondaryText)
        JellyfinLinkState.SignInExpired -> IntegrationStatusBadge("Sign-in expired", IntegrationBadgeIndicator.Dot(m.iconError), m.iconError)
        is JellyfinLinkState.Unreachable -> IntegrationStatusBadge("Unreachable", IntegrationBadgeIndicator.Dot(m.iconWarning), m.iconWarning)
    }
}

@Composable
private fun JellyfinCardHeader(inUse: Boolean, badge: @Composable () -> Unit) {
    val m = Mac.colors
    Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(MacTokens.Settings.cardIconColumn), contentAlignment = Alignment.Center) {
            MacGlyph(MacGlyphs.serverRack, MacTokens.IconSize.md, m.accent)
        }
        Text(
            text = "Jellyfin",
            style = MacType.cardTitle,
            color = m.primaryText,
            modifier = Modifier.semantics { heading() },
        )
        MediaServerRoleBadge(inUse)
        // The weighted spacer takes the leftover width, pinning the status badge to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        badge()
    }
}
