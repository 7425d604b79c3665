package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonKind
import ai.zallavel.desktop.theme.HouseholdGlyphs
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

/**
 * The leave-household affordance: who it is for, the Settings card, and the
 * confirm sheet driven by the [HouseholdLeave] state machine.
 *
 *  - [showsLeaveHousehold] gates the card on the household facts and stays
 *    hidden in demo mode and preview;
 *  - the copy is produced by [HouseholdLeave] (owner-naming).
 */

/**
 * Leave Household is shown only to a household member (see
 * [HouseholdStanding.isHouseholdMember]) whose household carries an id, and
 * never in demo mode or preview.
 */
fun showsLeaveHousehold(
    standing: HouseholdStanding?,
    demoMode: Boolean,
    preview: Boolean,
): Boolean =
    if (demoMode || preview || standing == null) {
        // Demo mode, preview and an unknown standing all hide the card before membership is
        // checked.
        false
    } else {
        // A member whose household has no id still gets no card, since there would be no household
        // to leave.
        standing.isHouseholdMember() && standing.household.householdId != null
    }

/**
 * The Settings **Membership** card: a headline naming the owner's account and a
 * quiet destructive button that raises the leave flow through [onLeave].
 */
@Composable
public fun LeaveHouseholdCard(
    ownerName: String?,
    onLeave: () -> Unit,
) {
    SettingsCard(
        eyebrow = "Membership",
        glyph = HouseholdGlyphs.personCropCircle,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
            ) {
                Text(
                    text = HouseholdLeave.cardHeadline(ownerName),
                    color = Mac.colors.primaryText,
                    style = MacType.calloutMedium,
                )
                PaneHint("Leave to start your own on the Free plan.")
            }
            QuietPaneButton(
                label = "Leave Household\u2026",
                destructive = true,
                onClick = onLeave,
            )
        }
    }
}

/**
 * The **Leave Household** confirm sheet. Cancel is the quiet button; Leave
 * Household is destructive. Escape and Cancel close the sheet, and it closes
 * itself once the user is no longer a household member and no leave is in
 * flight.
 */
@Composable
public fun LeaveHouseholdSheet(
    model: HouseholdModel,
    close: () -> Unit,
) {
    val standing by model.standing.collectAsState()
    val phase by model.leave.phase.collectAsState()
    val ownerName = standing?.entitlement?.householdOwnerName
    val leaving = phase == HouseholdLeave.Phase.Leaving

    // Every presentation starts from a clean leave machine.
    LaunchedEffect(Unit) { model.leave.reset() }
    // Close once membership is gone, unless a leave is still running.
    val member = standing?.isHouseholdMember()
    // Keyed on the nullable member flag, so this runs on first composition and again only when
    // membership changes between true, false and null. A null standing counts as not a member, so
    // a sheet opened without a membership closes at once.
    LaunchedEffect(member) {
        if (standing?.isHouseholdMember() != true && !leaving) close()
    }

    // Remembered so the same callback survives recomposition. Close is handed to confirmLeave so
    // the leave flow can dismiss the sheet itself.
    val onLeave: () -> Unit = remember(model, close) { { model.confirmLeave(close) } }
    LeaveHouseholdSheetBody(
        ownerName = ownerName,
        phase = phase,
        onCancel = close,
        onLeave = onLeave,
    )
}

/**
 * The sheet body, split from [LeaveHouseholdSheet] so it can be driven with a
 * fixed phase: Cancel then Leave Household, the "Leaving\u2026" state in which
 * Cancel is disabled and the leave button does nothing, and an inline failure.
 */
@Composable
public fun LeaveHouseholdSheetBody(
    ownerName: String?,
    phase: HouseholdLeave.Phase,
    onCancel: () -> Unit,
    onLeave: () -> Unit,
) {
    val colors = Mac.colors
    val leaving = phase == HouseholdLeave.Phase.Leaving
    val focus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node. A failed focus request
    // is dropped rather than crashing the sheet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Rebuilt when leaving changes, so Escape is ignored while a leave runs. Only KeyDown triggers
    // cancel, so a single press cannot cancel twice. Returning true consumes Escape; every other
    // key passes on.
    val onKey: (KeyEvent) -> Boolean =
        remember(leaving, onCancel) {
            { event ->
                when {
                    event.type == KeyEventType.KeyDown && event.key == Key.Escape && !leaving -> {
                        onCancel()
                        true
                    }
                    else -> false
                }
            }
        }

    // focusRequester comes before focusable so the requester targets this column.
    // onPreviewKeyEvent sees Escape before any child does.
    Column(
        modifier =
            Modifier
                .width(MacTokens.Modal.confirmWidth)
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent(onKey)
                .padding(MacTokens.Modal.padding),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.lg),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        ) {
            Text(
                text = HouseholdLeave.title(ownerName),
                modifier = Modifier.semantics { heading() },
                color = colors.primaryText,
                style = MacType.title2Semibold,
            )
            Text(
                text = HouseholdLeave.body(ownerName),
                color = colors.secondaryText,
                style = MacType.body,
            )
            // The smart cast to Failed gives access to the message, so the failure row appears
            // only in that phase.
            if (phase is HouseholdLeave.Phase.Failed) {
                LeaveFailure(phase.message)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all spare width, pushing Cancel and Leave Household to the trailing edge.
            Spacer(Modifier.weight(1f))
            QuietPaneButton(label = "Cancel", enabled = !leaving, onClick = onCancel)
            SolidButton(
                label = if (leaving) "Leaving\u2026" else "Leave Household",
                kind = SolidButtonKind.Destructive,
                onClick = remember(leaving, onLeave) { { if (!leaving) onLeave() } },
            )
        }
    }
}

@Composable
private fun LeaveFailure(text: String) {
    val colors = Mac.colors
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
    ) {
        MacGlyph(
            MacGlyphs.exclamationTriangleFill,
            MacTokens.IconSize.sm,
            tint = colors.iconError,
        )
        Text(text = text, color = colors.errorText, style = MacType.callout)
    }
}
