package ai.zallavel.desktop.settings

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Quick setup box: a header plus three presets for the series/season folder layout.
@Composable
private fun QuickSetupPresets(
    series: Boolean,
    season: Boolean,
    onChange: (Boolean, Boolean) -> Unit,
) {
    val colors = Mac.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(MacTokens.Corner.base))
            .background(NamingFoldersColors.quickSetupBackground(colors))
            .border(
                MacTokens.Border.base,
                NamingFoldersColors.quickSetupBorder(colors),
                RoundedCornerShape(MacTokens.Corner.base),
            )
            .padding(MacTokens.Spacing.md),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xsPlus)) {
            MacGlyph(FoldersGlyphs.boltFill, MacTokens.IconSize.sm, colors.iconWarning)
            Text("Quick Setup", style = MacType.calloutSemibold, color = colors.primaryText)
        }
        // The three selection tests cover every (series, season) pair exactly once, so exactly one
        // preset is always highlighted. Equal weights give the three buttons the same width.
        Row(horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Flat tests only series, so series=false with season=true still highlights Flat
            // instead of leaving no preset selected.
            PresetButton(FoldersGlyphs.rectangleGrid1x2Fill, "Flat", "No subfolders", !series, Modifier.weight(1f)) {
                // Season is cleared as well, so a stale season=true is not kept after choosing the
                // flat layout.
                onChange(false, false)
            }
            PresetButton(FoldersGlyphs.folderFill, "Series", "Series folders only", series && !season, Modifier.weight(1f)) {
                onChange(true, false)
            }
            PresetButton(FoldersGlyphs.folderFillBadgePlus, "Full", "Series + Season", series && season, Modifier.weight(1f)) {
                onChange(true, true)
            }
        }
    }
}
