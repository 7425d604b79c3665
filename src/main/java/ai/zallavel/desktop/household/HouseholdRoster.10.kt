package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.net.Member
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.MacPalette
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp

// This file holds part of the household roster's top-level helpers: the save path for the
// display name, the invite pane's state accessors, the member pane's standing reader, and the
// inspector's confirmation, selection and border-drawing callbacks. Members used here and declared elsewhere:
//   private fun rosterInspectorSetConfirmation(confirmationDelegate: MutableState<RowConfirmation?>, confirmation: RowConfirmation?)
//   private fun rosterInspectorSetNameTaken(nameTakenDelegate: MutableState<String?>, name: String?)
//   private fun displayNameRowDraft(draftDelegate: MutableState<String>): String
//   private fun displayNameRowSetDraft(draftDelegate: MutableState<String>, value: String)

internal fun displayNameRowSave(known: String, pane: PaneContext, member: Member, draftDelegate: MutableState<String>) {
        // Trimming first makes a whitespace-only draft count as empty, and a draft differing from
        // the saved name only by outer spaces count as unchanged.
        val draft = displayNameRowDraft(draftDelegate).trim()
        when {
            draft.isEmpty() || draft == known -> displayNameRowSetDraft(draftDelegate, known) // nothing to change: snap back to the saved name
            pane.household.isNameTaken(draft, member.userId) -> {
                // The name belongs to another member: report it and restore the saved name instead of saving.
                pane.setNameTaken(nameTakenCopy(draft))
                displayNameRowSetDraft(draftDelegate, known)
            }
            else -> {
                // A successful save clears any earlier name-taken notice so it does not linger
                // over the new name.
                pane.setNameTaken(null)
                // Your own row saves through saveOwnName. Every other member's row is renamed
                // through renameMember.
                if (member.userId == pane.roster.selfId) {
                    // Without a household id, the model's user id is used as the key instead.
                    pane.state.saveOwnName(pane.household.householdId ?: pane.state.model.userId, draft)
                } else {
                    pane.state.renameMember(member, draft)
                }
            }
        }
}

/** Reads the member pane's standing delegate. */
private fun memberPaneStanding(standingDelegate: State<HouseholdStanding>): HouseholdStanding = standingDelegate.value

private fun invitePaneCopied(copiedDelegate: MutableState<Boolean>): Boolean = copiedDelegate.value

private fun invitePaneSetCopied(copiedDelegate: MutableState<Boolean>, copied: Boolean) { copiedDelegate.value = copied }

private fun invitePaneShared(sharedDelegate: MutableState<Boolean>): Boolean = sharedDelegate.value

private fun invitePaneSetShared(sharedDelegate: MutableState<Boolean>, shared: Boolean) { sharedDelegate.value = shared }

/** Arms a confirmation, clearing any prior row action error first. */
private fun rosterInspectorConfirm(state: HouseholdPageState, confirmationDelegate: MutableState<RowConfirmation?>, confirmation: RowConfirmation) {
    // Clearing the error here keeps an error from the previous action off the new confirmation.
    state.rowActionError = null
    rosterInspectorSetConfirmation(confirmationDelegate, confirmation)
}

private fun rosterInspectorDismiss(state: HouseholdPageState, confirmationDelegate: MutableState<RowConfirmation?>) {
    // Dismissing clears both the confirmation and any row error, so the inspector returns to its
    // idle state.
    rosterInspectorSetConfirmation(confirmationDelegate, null)
    state.rowActionError = null
}

private fun rosterInspectorNameTaken(nameTakenDelegate: MutableState<String?>, name: String?) {
    rosterInspectorSetNameTaken(nameTakenDelegate, name)
}

/** Draws the top rule and, unless the owner is alone, the divider at the roster column's edge. */
private fun rosterInspectorDrawBorder(stroke: Dp, colors: MacPalette, roster: Roster, column: Dp, drawScope: DrawScope) {
        // Dp values are converted with the draw scope's density, so stroke width and divider
        // position follow the display scale.
        val strokePx = with(drawScope) { stroke.toPx() }
        // Full-width top rule.
        drawScope.drawLine(colors.cardBorder, Offset(0f, 0f), Offset(drawScope.size.width, 0f), strokePx)
        // With the owner alone, only the top rule is drawn and the column divider is left out.
        if (!roster.isOwnerAlone()) {
            // Full-height divider at the column width.
            val dx = with(drawScope) { column.toPx() }
            drawScope.drawLine(colors.cardBorder, Offset(dx, 0f), Offset(dx, drawScope.size.height), strokePx)
        }
}

private fun rosterInspectorSelect(selection: HouseholdSelection, rosterSelection: RosterSelection) {
    selection.selection = rosterSelection
}

private fun rosterColumnDescription(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Household members"
}

/** Labels each row with its accessibility label. */
private fun rosterRowDescription(label: String, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
}

/** Persists [icon] as the own icon for [householdId]. */
private fun paneHeaderSetIcon(pane: PaneContext, householdId: String, icon: String) {
        pane.state.setOwnIcon(householdId, icon)
}

// Content of the display-name pane row: an editable field that saves on commit.
@Composable
@Suppress("LongParameterList")
private fun displayNameRowContent(draftDelegate: MutableState<String>, placeholder: String, known: String, pane: PaneContext, member: Member, paneRow: RowScope) {
    val draft = displayNameRowDraft(draftDelegate)
    val onDraft: (String) -> Unit = { displayNameRowSetDraft(draftDelegate, it) }
    // The lambda reads the draft from the delegate when the save runs. It does not use the `draft`
    // captured at composition, so the latest typed text is saved.
    val onSave: () -> Unit = { displayNameRowSave(known, pane, member, draftDelegate) }
    HouseholdTextField(draft, onDraft, placeholder, "Display name", Modifier.width(HouseholdTokens.fieldCompact), onSave)
}
