package ai.zallavel.desktop.requests

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.Spacer

// Empty-state block that tells the user no media servers are configured
// and lists the integrations to connect.
@Composable
private fun NoServersEnabledView() {
    val C = Mac.colors
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Because the column uses spacedBy, this spacer also gets an xl gap after it, so the top
        // offset is xl padding plus sm plus xl spacing. The closing spacer mirrors this at the
        // bottom.
        Spacer(Modifier.height(MacTokens.Spacing.sm))

        // Large icon
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            RequestsTokens.Size.iconJumbo,
            tint = C.signalOrangeText,
            modifier =
                Modifier.semantics {
                    // The glyph is only decorative, so it is hidden from screen readers; the
                    // heading and body text below carry the whole message.
                    hideFromAccessibility()
                },
        )

        // Content
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "No Media Servers Configured",
                style = MacType.title2Semibold,
                color = C.primaryText,
                modifier =
                    Modifier.semantics {
                        // Marking the title as a heading lets screen-reader users jump straight to
                        // this empty state.
                        heading()
                    },
            )
            Text(
                "Connect at least Radarr (for movies) or Sonarr (for TV shows) to start adding items to your requests.",
                style = MacType.body,
                color = C.secondaryText,
                textAlign = TextAlign.Center,
            )
        }

        // Instructions box
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Go to Settings > Integrations to connect:",
                style = MacType.callout,
                color = C.secondaryText,
            )
            // The background is applied before the padding, so the md padding falls inside the
            // tinted rounded box. Rows are start-aligned inside it while the parent column keeps
            // the box itself centred.
            Column(
                modifier =
                    Modifier
                        .background(C.inputFieldBackground, RoundedCornerShape(MacTokens.Corner.base))
                        .padding(MacTokens.Spacing.md),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each server row gets its own tint so movies and TV shows read as separate
                // integrations.
                ServerRow(HubSheetGlyphs.filmFill, RequestsColors.link(C), "Radarr - for movies")
                ServerRow(HubSheetGlyphs.tvFill, NamingFoldersColors.iconAccent(C), "Sonarr - for TV shows")
            }
        }

        Spacer(Modifier.height(MacTokens.Spacing.sm))
    }
}
