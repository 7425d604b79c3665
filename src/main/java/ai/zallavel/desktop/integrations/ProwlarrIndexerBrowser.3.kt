package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

@Composable private fun CircleFillGlyph(glyph: ImageVector, size: Dp, tint: Color) {
    // The circle is 1.2× the requested size and the glyph 0.6×, so the glyph spans half the
    // circle. For example, a 20dp size gives a 24dp circle with a 12dp glyph.
    Box(modifier = Modifier.size(size * 1.2f).clip(CircleShape).background(tint), contentAlignment = Alignment.Center) {
        // The glyph uses onFill rather than the tint so it stays visible against the tinted
        // background.
        MacGlyph(glyph, size * 0.6f, Mac.colors.onFill)
    }
}

@Composable private fun HeaderSection(viewModel: ProwlarrIndexerBrowserViewModel) {
    val c = Mac.colors
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
        Text(
            "View and manage indexer configurations from your Prowlarr instance. " +
            "Indexers are used by Radarr and Sonarr to look up media metadata.",
            style = MacType.callout,
            color = c.secondaryText,
        )
        // The count badge only shows once indexers have loaded without error.
        if (!viewModel.isLoading && viewModel.loadError == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                // An empty list still renders as "0 added".
                SchemaBadge("${viewModel.existingDefinitionNames.size} added", c.signal(SignalHue.Green))
            }
        }
    }
}
