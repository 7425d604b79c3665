package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.stack.StackSetupModel
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
private fun InstallRow(
    service: StackService,
    install: StackSetupModel.Install,
    link: StackSetupModel.Link,
    compact: Boolean,
) {
    val colors = Mac.colors
    when (install) {
        is StackSetupModel.Install.Waiting -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = "Ready to install",
            compact = compact,
            trailing = { MacGlyph(MacGlyphs.chevronForward, MacTokens.IconSize.sm, colors.mutedText) },
        )
        is StackSetupModel.Install.Running -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = when (install.stage) {
                ArrInstaller.Stage.Installing -> "Installing"
                ArrInstaller.Stage.Starting -> "Starting"
                ArrInstaller.Stage.Connecting -> "Connecting to ZallaVel"
            },
            compact = compact,
            trailing = { Spinner() },
        )
        is StackSetupModel.Install.Failed -> ServiceRow(
            service = service,
            role = service.roleShort,
            detail = install.message,
            compact = compact,
            trailing = { FailedGlyph() },
        )
        is StackSetupModel.Install.Connected, is StackSetupModel.Install.Up, is StackSetupModel.Install.Ready -> {
            val ready = install is StackSetupModel.Install.Ready
            // A link failure only marks the services that have a row in the failure map; other
            // services fall through and show as connected.
            val linkDetail = (link as? StackSetupModel.Link.Failed)?.rows?.get(service)
            when {
                linkDetail != null -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = linkDetail,
                    compact = compact,
                    trailing = { FailedGlyph() },
                )
                // While linking runs, every installed service shows a spinner, whatever its
                // install state. Ready services get the library wording.
                link is StackSetupModel.Link.Running -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = if (ready) "Adding your libraries" else "Connecting to the others",
                    compact = compact,
                    trailing = { Spinner() },
                )
                else -> ServiceRow(
                    service = service,
                    role = service.roleShort,
                    detail = when {
                        // Ready takes priority over the link result, so a Ready service shows
                        // "Running" even after linking is Done.
                        ready -> "Running"
                        link is StackSetupModel.Link.Done -> "Running and connected"
                        // Reached only when this service has no failure row, so the failure
                        // belongs to other services and this one still reads as connected.
                        link is StackSetupModel.Link.Failed -> "Running and connected"
                        else -> "Running"
                    },
                    compact = compact,
                    trailing = { MacGlyph(MacGlyphs.checkmarkCircleFill, MacTokens.IconSize.lg, colors.swiftGreen) },
                )
            }
        }
    }
}

@Composable
internal fun FailedGlyph() {
    MacGlyph(OnboardingGlyphs.exclamationTriangleFill, MacTokens.IconSize.lg, OnboardingSignal.Orange.hue(Mac.colors))
}

/**
 * Indeterminate ring, the same size as the failure glyph and the checkmark, so trailing icons line
 * up.
 */
@Composable
internal fun Spinner() {
    val colors = Mac.colors
    CircularProgressIndicator(
        modifier = Modifier.size(MacTokens.IconSize.lg),
        color = colors.accentFill,
        strokeWidth = MacTokens.Border.thick,
        trackColor = colors.ink(0.15f),
    )
}

/** Determinate fetch ring, sized like [Spinner]. */
@Composable
private fun FetchRing(fraction: Float) {
    val colors = Mac.colors
    CircularProgressIndicator(
        progress = remember(fraction) { { fraction.coerceIn(0f, 1f) } },
        modifier = Modifier.size(MacTokens.IconSize.lg),
        color = colors.accentFill,
        strokeWidth = MacTokens.Border.thick,
        trackColor = colors.ink(0.15f),
    )
}

/**
 * Services not listed here get a null role.
 */
private val StackService.roleShort: String?
    get() = when (this) {
        StackService.Radarr -> "Movies"
        StackService.Sonarr -> "Shows"
        StackService.Prowlarr -> "Finds releases across sites"
        StackService.QBittorrent -> "Fetches releases"
        StackService.PlexMediaServer -> "Plays your library"
        StackService.Jellyfin -> "Plays your library"
        StackService.FlareSolverr -> "Helps Prowlarr open sites"
        else -> null
    }
