package ai.zallavel.desktop.settings

import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Folder choices are forwarded through pick; this card keeps no picker state.
 */
@Composable
private fun DestinationFoldersCard(store: SettingsStore, v: FoldersValues, pick: (DirectoryKind) -> Unit) {
    SettingsCard(contentPadding = MacTokens.Settings.cardInset) {
        // The card's receiver scope is passed as an explicit argument so the content builder emits
        // its rows inside this card.
        destinationFoldersCardContent(v, store, pick, this)
    }
}

// Divider inset from the content above by a small top padding.
@Composable
private fun InsetDividerTop() {
    Box(
        Modifier.padding(top = MacTokens.Spacing.smPlus),
        contentAlignment = Alignment.TopStart,
    ) { ThemeDivider() }
}
