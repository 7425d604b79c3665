package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.integrations.IntegrationGlyphs
import ai.zallavel.desktop.stack.StackService
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density

/**
 * There is no else branch, so a new StackService constant won't compile until it gets a glyph here
 * and a signal below.
 */
private val StackService.glyph: ImageVector
    get() = when (this) {
        StackService.Radarr -> OnboardingGlyphs.filmCircleFill
        StackService.Sonarr -> OnboardingGlyphs.tvCircleFill
        StackService.Prowlarr -> IntegrationGlyphs.magnifyingglassCircleFill
        StackService.QBittorrent -> OnboardingGlyphs.arrowDownCircleFill
        StackService.FlareSolverr -> IntegrationGlyphs.magnifyingglassCircleFill
        StackService.PlexMediaServer, StackService.Jellyfin -> OnboardingGlyphs.playTvFill
    }

// Loads the bundled SVG icon for the service; null when missing or unreadable.
private fun StackService.logo(density: Density): Painter? {
    // The file name comes from the enum constant's name, lowercased: PlexMediaServer looks for
    // "/stack/icons/plexmediaserver.svg", so renaming a constant changes which icon loads.
    val name = this.name.lowercase()
    return StackService::class.java.getResourceAsStream("/stack/icons/$name.svg")?.use { stream ->
        runCatching { loadSvgPainter(stream, density) }.getOrNull()
    }
}

private val StackService.signal: OnboardingSignal
    get() = when (this) {
        StackService.Radarr -> OnboardingSignal.Red
        StackService.Sonarr -> OnboardingSignal.Blue
        StackService.Prowlarr -> OnboardingSignal.Orange
        StackService.QBittorrent -> OnboardingSignal.Teal
        StackService.FlareSolverr -> OnboardingSignal.Yellow
        StackService.PlexMediaServer -> OnboardingSignal.Orange
        StackService.Jellyfin -> OnboardingSignal.Purple
    }

@Composable
private fun StackHeader(title: String, description: String) {
    PageHeader(title, description, bottomPadding = MacTokens.Spacing.md)
}

private const val VERSION_PARTS = 3
private const val COMPACT_ROWS = 5
/**
 * Decimal megabytes, not 1_048_576: 5_000_000 bytes is 5 MB.
 */
private const val BYTES_PER_MB = 1_000_000L
