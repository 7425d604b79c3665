package ai.zallavel.desktop.shell

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.plan.PlanCelebration
import ai.zallavel.desktop.plan.celebrationBorder
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Each sheet here forwards to its ShellSlots slot, which gets close as its only way to dismiss
 * itself.
 */
@Composable
private fun shellSheetsFeedback(
    s: ShellSlots, close: () -> Unit, c: ColumnScope,
) = s.sendFeedback(close)

@Composable
private fun shellSheetsLogs(
    s: ShellSlots, close: () -> Unit, c: ColumnScope,
) = s.logs(close)

/**
 * These sheets take no column scope; close is all the slot receives.
 */
@Composable
private fun shellSheetsLibrarySync(s: ShellSlots, close: () -> Unit) =
    s.librarySyncReview(close)

@Composable
private fun shellSheetsLeaveHousehold(s: ShellSlots, close: () -> Unit) =
    s.leaveHousehold(close)

@Composable
private fun shellSheetsUpdateReminder(s: ShellSlots, close: () -> Unit) =
    s.updateReminder(close)

/**
 * The update result sheet is dismissed the same way, through the close it is handed.
 */
@Composable
private fun shellSheetsUpdateResult(s: ShellSlots, close: () -> Unit) =
    s.updateResult(close)

// The wrapper draws the celebration border, so the celebration itself skips its own.
@Composable
private fun shellSheetsCelebration(
    corner: Dp, tier: Tier, close: () -> Unit,
) = Box(
    Modifier
        .width(CELEBRATION_WIDTH)
        .background(MacColors.modalBackground)
        .celebrationBorder(corner),
) { PlanCelebration(tier = tier, onDismiss = close, suppressBorder = true) }
