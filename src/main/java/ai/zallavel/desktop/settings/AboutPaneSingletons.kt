package ai.zallavel.desktop.settings

import ai.zallavel.desktop.shell.KeyboardShortcutList
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object AboutPaneSingletons {
    /**
     * Draws the Features card: a titled header, then one FeatureRow per capability, spaced evenly
     * by MacTokens.Spacing.md and listed in the order shown.
     */
    val `lambda$_58878587`: @Composable ColumnScope.() -> Unit = {
        SettingsCardTitle(
            title = "Features",
            glyph = MacGlyphs.checklist,
        )

        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
            FeatureRow(MacGlyphs.brainHeadProfile, "AI-powered file classification and naming")
            FeatureRow(MacGlyphs.folderFillBadgeGearshape, "Automatic media organization")
            FeatureRow(MacGlyphs.filmStack, "Support for movies, TV shows, and anime")
            FeatureRow(MacGlyphs.checkmarkCircle, "Smart episode and season matching")
            FeatureRow(MacGlyphs.wandAndStars, "Customizable naming templates")
            FeatureRow(MacGlyphs.eye, "Folder monitoring and auto-processing")
        }
    }

    /**
     * The end padding of MacTokens.Spacing.base keeps the shortcut list off the trailing edge.
     */
    val `lambda$_1091387125`: @Composable () -> Unit = {
        KeyboardShortcutList(Modifier.padding(end = MacTokens.Spacing.base))
    }
}
