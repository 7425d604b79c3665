package ai.zallavel.desktop.integrations

import ai.zallavel.core.media.JellyfinConfig
import ai.zallavel.core.media.jellyfin.JellyfinLibraryService
import ai.zallavel.core.media.jellyfin.JellyfinLinkState
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The in-use [IntegrationCard] body: the card header with its connection badge, a one-line
 * privacy note, the server block (the owner adds the user name to the secondary line), the
 * read-only access check, the library section, (owner only) the "Away from home" address row,
 * and the jellyfin.org [IntegrationCardFooter].
 */
@Composable
private fun JellyfinInUseCardContent(
    media: MediaServices,
    config: JellyfinConfig,
    userName: String?,
    isOwner: Boolean,
    link: JellyfinLinkState,
    check: JellyfinSettingsCheck,
    library: JellyfinLibraryService.Status,
    onRecheck: () -> Unit,
    onSignInAgain: () -> Unit,
) {
    // Falls back to a generic title when the config has no server name; a null base URL leaves the
    // host empty.
    val serverName = config.serverName ?: "Jellyfin server"
    val host = config.baseUrl.orEmpty()
    IntegrationCard(
        brand = Brand.Jellyfin,
        modifier = Modifier.testTag("jellyfin-inuse-card"),
    ) {
        JellyfinCardHeader(inUse = true, badge = { JellyfinInUseCardBadge(isOwner, link) })
        JellyfinCardNote()
        if (isOwner) {
            // A user name and host read "u · host"; with no user name, the host alone.
            val connectedValue = userName?.let { "$it · $host" } ?: host
            // The avatar letter is the user name's first character, uppercased, or 'J' when the
            // name is null or empty. The last argument is wrapped in remember so the same no-op
            // lambda is passed on every recomposition.
            JellyfinConnectionRow(
                serverName,
                connectedValue,
                (userName?.firstOrNull() ?: 'J').uppercase(),
                link,
                false,
                onSignInAgain,
                onRecheck,
                remember { {} },
            )
        } else {
            // Read-only: the server's identity only.
            IntegrationContentRow(
                style = IntegrationContentRowStyle.Filled,
                action = {
                    IntegrationAvatar((serverName.firstOrNull() ?: 'J').uppercase())
                    IntegrationIdentBlock(
                        title = serverName,
                        subtitle = host,
                        modifier = Modifier.weight(1f),
                    )
                },
            )
        }
        JellyfinReadOnlyRow(check, onRecheck = onRecheck)

        // The section label is derived from the library status, so it changes with the summary
        // below it.
        IntegrationSectionLabel(libraryLabel(library))
        JellyfinLibrarySummary(library)

        // Only the owner sees and edits the remote address; other users get the read-only server
        // block above.
        if (isOwner) {
            // "Away from home": the owner's remote address.
            IntegrationSectionLabel("Away from home")
            JellyfinRemoteAddressRow(media, config)
        }

        IntegrationCardFooter("Learn more about Jellyfin", "https://jellyfin.org")
    }
}

@Composable
private fun JellyfinCardNote() {
    val role = MacRole.current
    Text(
        text = "Your server's address is private to your household — outside home Wi-Fi it is reached over plain http, and addresses are only shown when you choose.",
        style = Mac.caption,
        color = role.secondaryText,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
    )
}

@Composable
fun JellyfinReadOnlyRow(check: JellyfinSettingsCheck, onRecheck: () -> Unit) {
    // Quad lets this when yield four values in one destructuring. Any state not listed falls to
    // the pending case, which has no icon and no detail.
    val (icon, tint, label, detail) = when (check) {
        is JellyfinSettingsCheck.Live -> Quad(Icons.Default.CheckCircle, Mac.success, "Read-only access is working", "Open my home uses this to read your Jellyfin libraries.")
        is JellyfinSettingsCheck.Limited -> Quad(Icons.Default.Warning, Mac.warning, "Some info couldn't be checked — your connection is up", check.reason + ".")
        JellyfinSettingsCheck.TokenInvalid -> Quad(Icons.Default.Warning, Mac.danger, "Your Jellyfin access was revoked or expired", "Ask the owner to share again.")
        JellyfinSettingsCheck.HostUnreachable -> Quad(Icons.Default.Warning, Mac.warning, "Can't reach the host's server right now", "Open my home will retry shortly.")
        else -> Quad(null, MacPalette.Dark.secondaryText, "Checking access…", null)
    }
    // mergeDescendants reads the row (label, detail and Recheck button) as one accessibility element.
    IntegrationContentRow(
        style = IntegrationContentRowStyle.Filled,
        action = {
            IntegrationGlyphPill(tint = tint) {
                // A null icon means the check is still pending, so a spinner is shown instead.
                if (icon == null) androidx.compose.material3.CircularProgressIndicator(Modifier.size(13.dp), color = tint, strokeWidth = 1.5.dp)
                else androidx.compose.material3.Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp))
            }
            IntegrationIdentBlock(title = label, subtitle = detail)
            IntegrationActionButton(label = "Recheck", onClick = onRecheck, plain = true)
        },
        modifier = Modifier.semantics(mergeDescendants = true) {},
    )
    // Detail is null only in the pending case, so no detail line is drawn then.
    if (detail != null) {
        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(30.dp))
            // Only Limited appends " Check now" to its reason.
            if (check is JellyfinSettingsCheck.Limited) {
                Text(
                    detail + " Check now",
                    style = MacType.caption,
                    color = MacPalette.Dark.secondaryText,
                )
            } else {
                Text(detail, style = MacType.caption, color = MacPalette.Dark.secondaryText)
            }
        }
    }
}

/**
 * As a data class it supplies component1 through component4, which the destructuring above needs.
 */
private data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
