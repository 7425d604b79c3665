package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.settings.CapsuleSegmentedPicker
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun MediaServerChoice(model: StackSetupModel) {
    val colors = Mac.colors
    Row(
        modifier = onboardingCard(
            Modifier.widthIn(max = OnboardingTokens.stackColumn).fillMaxWidth().padding(top = MacTokens.Spacing.sm),
            colors,
        ).padding(horizontal = MacTokens.Spacing.base, vertical = MacTokens.Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the fixed-width picker leaves.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Media server", style = OnboardingType.cardTitleSemibold, color = colors.ink())
            // Any choice other than Jellyfin, not only Plex, shows the Plex text.
            Text(
                if (model.mediaServer == StackService.Jellyfin) {
                    "Open source and fully self-hosted. You'll create your Jellyfin account in setup."
                } else {
                    "Watch on almost every TV. Needs a free Plex account, signed in before it installs."
                },
                style = OnboardingType.callout,
                color = colors.ink(0.75f),
            )
        }
        // List order sets the segment order, so Plex is always shown on the left.
        val programClass = listOf(StackService.PlexMediaServer to "Plex", StackService.Jellyfin to "Jellyfin")
        // remember(model) keeps the same callback across recompositions, so the picker is not
        // handed a new lambda each time; it is rebuilt only when the model instance changes.
        val function = remember(model) { { service: StackService -> model.mediaServer = service } }
        CapsuleSegmentedPicker(
            options = programClass,
            selected = model.mediaServer,
            onSelect = function,
            segmentWidth = OnboardingTokens.stackServerPicker,
            fillSegments = true,
        )
    }
}

// Keeps at most the first three dot-separated components.
private fun String.versionLabel(): String =
    "Version " + split('.').take(3).joinToString(".")

/**
 * Decimal rounding, e.g. 1_499_999 bytes gives "1 MB" and 1_500_000 gives "2 MB".
 */
private fun Long.megabytes(): String =
    "${roundedMegabytes()} MB"

// Rounds to the nearest decimal megabyte.
private fun Long.roundedMegabytes(): Long =
    (this + 500_000L) / 1_000_000L

/**
 * There is no else branch, so adding a StackService entry will not compile until it gets a role
 * here.
 */
private val StackService.role: String
    get() = when (this) { StackService.Prowlarr -> "Finds releases for Radarr and Sonarr"; StackService.Radarr -> "Finds and organises movies"; StackService.Sonarr -> "Finds and organises shows"; StackService.QBittorrent -> "Torrent client that fetches the releases"; StackService.FlareSolverr -> "Helps Prowlarr reach sites with a browser check"; StackService.PlexMediaServer, StackService.Jellyfin -> "Media server you watch everything on" }
