package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.PendingInvite
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Three cases: 7 people with 5 seats reads "7 people, 5 users included"; 5 with 5 reads "All 5
 * users are in"; fewer people than seats asks whether more than 5 are needed.
 */
fun seatPacksHeadline(people: Int, totalSeats: Int): String =
    when {
        people > totalSeats -> "$people people, $totalSeats users included. Add more whenever you like."
        people == totalSeats -> "All $totalSeats users are in. Add more whenever you like."
        else -> "Need more than $totalSeats users? Add them whenever you like."
    }

/**
 * Saves the identity card's edited name. A blank edit just closes the editor;
 * a name already used by another member shows an inline error and keeps the
 * editor open; otherwise the editor closes and the name is saved if it changed.
 */
internal fun identityCardSave(
    state: HouseholdPageState,
    household: HouseholdInfo,
    myName: String,
    editName: MutableState<String>,
    editingName: MutableState<Boolean>,
    nameError: MutableState<String?>,
    householdId: String,
) {
    // Trimming makes a whitespace-only edit count as blank and keeps surrounding spaces out of the
    // taken-name check and the save.
    val name = editName.value.trim()
    if (name.isEmpty()) {
        editingName.value = false

        return
    }

    if (household.isNameTaken(name, household.userId)) {
        // editingName is left unchanged here, so the editor stays open showing the error.
        nameError.value = nameTakenCopy(name)

        return
    }

    nameError.value = null
    editingName.value = false
    // The comparison uses the trimmed text, so an edit of "  Sam " when myName is "Sam" closes the
    // editor without calling saveOwnName.
    if (name != myName) {
        state.saveOwnName(householdId, name)
    }
}

/** Marks the household page as shown while it is in the composition. */
private fun DisposableEffectScope.HouseholdPageOnDispose(model: HouseholdModel): DisposableEffectResult {
    model.householdPageShown(true)
    // The flag is cleared when the page leaves the composition.
    return onDispose {
        model.householdPageShown(false)
    }
}

@Composable
internal fun PushHouseholdContent(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
    selection: HouseholdSelection,
) {
    HouseholdPage(model, navigator, selection)
}

private fun selectInvite(
    selection: HouseholdSelection,
    invite: PendingInvite?,
) {
    // A null invite leaves the current selection as it was.
    if (invite != null) {
        selection.selection = RosterSelection.Invite(invite.id)
    }
}

/**
 * Content of the card telling the user they were removed from the household,
 * with a button to dismiss it.
 */
@Composable
private fun ColumnScope.RemovedCardContent(onDismiss: () -> Unit, palette: MacPalette) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs), horizontalAlignment = Alignment.Start) {
            Text("You have been removed from the ZallaVel household.", color = palette.ink(), style = MacType.calloutMedium)
            PaneHint(
                "Your watchlist is kept. Ask the owner for a new invite to rejoin.",
            )
        }
        QuietPaneButton("Dismiss", onDismiss)
    }
}
