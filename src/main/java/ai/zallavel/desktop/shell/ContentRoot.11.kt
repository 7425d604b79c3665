package ai.zallavel.desktop.shell

import ai.zallavel.desktop.components.OrgoGlassCloseButton
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.AnimatedSheetContent(model: ShellModel, sheet: ShellSheet?, slots: ShellSlots) {
    // Remembered per model so recompositions reuse the same close lambda instead of creating a new
    // one. Setting the sheet to null is what dismisses every sheet.
    val close = remember(model) { { model.sheet = null } }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Mac.colors.scrim)
            // Consumes clicks on the scrim so they don't reach the content behind it.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
            .padding(top = MacTokens.Window.titlebarHeight),
        contentAlignment = Alignment.TopCenter
    ) {
        when (sheet) {
            ShellSheet.KeyboardShortcuts -> MacSheet("Keyboard Shortcuts", close) {
                MacText("⌘K  Global command menu", style = Mac.typography.sectionTitle)
                MacText("⌘/  Focus populated context search", style = Mac.typography.sectionTitle)
                MacText("⌘L  Insert normalized URL in Download and Metadata", style = Mac.typography.sectionTitle)
                MacText("Esc Close overlays", style = Mac.typography.sectionTitle)
            }
            ShellSheet.SendFeedback -> MacSheet("Send Feedback", close, MacTokens.Modal.largeWidth, MacTokens.Modal.largeHeight) {
                feedbackContent(slots, close)
            }
            ShellSheet.Logs -> MacSheet("Logs", close, width = MacTokens.Modal.logsWidth) {
                logsContent(slots, close)
            }
            ShellSheet.LibrarySyncReview -> MacSheetPanel { libraryReviewContent(slots, close) }
            ShellSheet.LeaveHousehold -> MacSheetPanel { leaveHouseholdContent(slots, close) }
            ShellSheet.UpdateReminder -> MacSheetPanel { updateReminderContent(slots, close) }
            ShellSheet.UpdateResult -> MacSheetPanel { updateResultContent(slots, close) }
            // With no celebration tier this branch renders nothing, leaving only the scrim, which
            // still blocks clicks to the content behind it.
            ShellSheet.Celebration -> model.celebrationTier?.let { tier ->
                val corner = MacTokens.Corner.lgPlus
                // The same corner value goes to both the panel and its content so their rounded
                // shapes match.
                MacSheetPanel(corner = corner) { celebrationContent(corner, tier, close) }
            }
            // A null sheet still draws the scrim and its click-blocker, just with no panel.
            null -> Unit
        }
    }
}

/**
 * The RowScope receiver means this can only be called inside a row.
 */
@Composable
private fun RowScope.MacSheetCloseButton(onClose: () -> Unit) {
    OrgoGlassCloseButton(contentDescription = "Close", onClick = onClose)
}
