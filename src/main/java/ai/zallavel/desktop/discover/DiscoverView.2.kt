package ai.zallavel.desktop.discover

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

@Composable
internal fun DiscoverHeader(state: DiscoverState) {
    val colors = Mac.colors
    // A null result means there is no status to report, so the pill is left out.
    val cacheStatus = cacheStatusText()

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(MacTokens.Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            // Marked as a heading so accessibility services can use it to move through the view.
            Text(
                text = "Add to Requests",
                style = MacType.bodyBold.copy(fontSize = DiscoverTokens.headerTitleSize),
                color = colors.primaryText,
                modifier = Modifier.semantics { heading() },
            )

            // The weighted spacer takes all spare width, keeping the title at the leading edge and
            // pushing the pill and region picker to the trailing edge.
            Spacer(Modifier.weight(1f))

            // Cache status pill, shown only when there is a status to report.
            if (cacheStatus != null) {
                // Modifier order matters here: clip comes before background so the fill takes the
                // rounded pill shape, and padding comes after so the glyph and text sit inset
                // inside the filled area.
                Row(
                    modifier =
                        Modifier
                            .clip(CircleShape)
                            .background(DiscoverColors.pillBackgroundInactive(colors))
                            .padding(
                                horizontal = MacTokens.Spacing.sm,
                                vertical = MacTokens.Spacing.xs,
                            ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    MacGlyph(
                        MacGlyphs.clockArrowCirclepath,
                        MacTokens.IconSize.sm,
                        colors.secondaryText,
                    )
                    Text(
                        text = cacheStatus,
                        color = colors.secondaryText,
                        style = MacType.caption,
                    )
                }
            }

            // The region picker holds no selection of its own; it shows and updates the selection
            // kept in state.
            DiscoverRegionPicker(
                selectedRegion = state.selectedRegion,
                onSelect = { region -> state.selectedRegion = region },
            )
        }

        Text(
            text = "Discover trending content and search for movies and TV shows",
            color = colors.secondaryText,
            style = MacType.body,
        )
    }
}
