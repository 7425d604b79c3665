package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.LocalRenameHistoryEntry
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.HubSheetGlyphs
import ai.zallavel.desktop.theme.HubSheetTokens
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics

// This file shows part of the StatisticsViews file: the media type badge, the data reset
// section rows and the semantics helpers of the search field. The members of the rest of
// the file that this part uses are listed here:
// private fun ResetBlock(title: String, detail: String, buttonTitle: String, glyph: ImageVector, enabled: Boolean, onClick: () -> Unit)
// private fun dataResetRenameHistory(renameHistory: State<List<LocalRenameHistoryEntry>>): List<LocalRenameHistoryEntry>
// private fun isClearHistoryAlertShowing(state: MutableState<Boolean>): Boolean
// private fun setClearHistoryAlertShowing(state: MutableState<Boolean>, value: Boolean)
// private fun isResetStatisticsAlertShowing(state: MutableState<Boolean>): Boolean
// private fun setResetStatisticsAlertShowing(state: MutableState<Boolean>, value: Boolean)

// Content of MediaTypeBadge(mediaType): a tinted rounded square with the media type's glyph.
@Composable
private fun MediaTypeBadgeContent(
    label: String,
    accent: Color,
    icon: ImageVector,
) {
    // Clip comes before background so the 15% tint fills only the rounded square.
    // clearAndSetSemantics drops the semantics of everything inside, so screen readers announce
    // just `label` and never the glyph on its own.
    Box(
        modifier =
            Modifier
                .size(HubSheetTokens.Dimension.d28)
                .clip(RoundedCornerShape(MacTokens.Corner.sm))
                .background(accent.copy(alpha = 0.15f))
                .clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph uses the full accent colour over the same colour at 15% alpha, which keeps it
        // readable on the tinted fill.
        MacGlyph(icon, MacTokens.IconSize.sm, accent)
    }
}

// Rename history row of DataResetSection; disabled while the history is empty or the
// confirmation is already showing.
@Composable
private fun RenameHistoryResetBlock(
    renameHistory: State<List<LocalRenameHistoryEntry>>,
    isShowingClearHistoryAlert: MutableState<Boolean>,
) {
    // Enabled only while the history has entries and no confirmation is up. The click just sets
    // the alert flag, and nothing is cleared here. The button stays disabled until that flag goes
    // back to false.
    ResetBlock(
        title = "Rename History",
        detail = "Clear the rename history table. Does not affect undo/redo.",
        buttonTitle = "Clear Rename History",
        glyph = HubSheetGlyphs.trash,
        enabled =
            !dataResetRenameHistory(renameHistory).isEmpty() &&
                !isClearHistoryAlertShowing(isShowingClearHistoryAlert),
        onClick = { setClearHistoryAlertShowing(isShowingClearHistoryAlert, true) },
    )
}

// Statistics row of DataResetSection; disabled while the confirmation is already showing.
@Composable
private fun StatisticsResetBlock(isShowingResetStatisticsAlert: MutableState<Boolean>) {
    // Only the alert flag gates this button, so a reset can be requested even when the statistics
    // are already zero. The click just raises the confirmation.
    ResetBlock(
        title = "Statistics",
        detail = "Reset usage statistics to zero. Does not affect settings or learned matches.",
        buttonTitle = "Reset Statistics",
        glyph = MacGlyphs.chartBar,
        enabled = !isResetStatisticsAlertShowing(isShowingResetStatisticsAlert),
        onClick = { setResetStatisticsAlertShowing(isShowingResetStatisticsAlert, true) },
    )
}

// Hides the element from accessibility services.
@Composable
private fun Modifier.orgoSearchFieldHidden(): Modifier = semantics { hideFromAccessibility() }

// Sets `accessibilityLabel` as the element's content description.
@Composable
private fun Modifier.orgoSearchFieldLabel(accessibilityLabel: String): Modifier = semantics { contentDescription = accessibilityLabel }
