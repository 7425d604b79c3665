package ai.zallavel.desktop.household

import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.HouseholdTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily

@Composable
private fun SeatPacksBlock(
    state: HouseholdPageState,
    totalSeats: Int,
    people: Int
) {
    // Staging reads its own pack list rather than seatPacks.
    val packs = when (state) {
        is HouseholdPageState.Loaded -> state.seatPacks
        is HouseholdPageState.Staging -> state.packs
        // Listed exhaustively with no else, so a new state fails to compile until it is placed
        // here; these states show only the summary line.
        HouseholdPageState.Loading,
        HouseholdPageState.Initial,
        is HouseholdPageState.Error,
        HouseholdPageState.Uninitialized,
        HouseholdPageState.NotInHousehold,
        HouseholdPageState.NoSubscription -> emptyList()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .seatPackLayout(AppenaSpacing.L),
        verticalArrangement = Arrangement.spacedBy(AppenaSpacing.XS),
    ) {
        MutedBodySmall("Seats: $totalSeats · People: $people")
        // Skipping the empty inner Column avoids an extra XS gap from the outer spacedBy.
        if (packs.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(AppenaSpacing.Xs2)) {
                packs.forEach { pack ->
                    Text(
                        text = "${pack.displayName} · ${pack.priceLabel}",
                        style = MacTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = Mac.colors.inkDim,
                        modifier = Modifier.semantics {
                            // Spoken label uses a comma in place of the on-screen " · " separator.
                            contentDescription = "${pack.displayName}, ${pack.priceLabel}"
                        },
                    )
                }
            }
        }
    }
}

@Composable
fun HouseholdPage(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
    selection: HouseholdSelection,
) {
    // Keep the selection in step with the current state before rendering.
    selection.reconcile(model.state)
    // The household this device belongs to, with every member its server lists for it.
    val current = model.state.household ?: return
    // Members of other households are dropped. Join timestamps are compared as strings, which
    // matches join order only when they share one ISO format.
    val members =
        model.state.members.filter { it.householdId == current.id }.sortedBy { it.joinedAtIso }
    // Null when nothing is selected or the selected user is not in this list, which hides the
    // detail section.
    val selected = members.firstOrNull { it.userId == selection.userId }

    PageScaffold(title = HOUSEHOLD_TITLE, errorText = model.state.errorText) {
        // The note sits above the sections, which still render while loading.
        if (model.state.loading) {
            Text(
                text = LOADING_NOTE,
                style = MaterialTheme.typography.body,
                color = MaterialTheme.colors.secondaryText,
            )
        }
        PageSectionTitle(MEMBERS_TITLE)
        HouseholdMemberSection(
            members = members,
            selectedUserId = selection.userId,
            inFlight = model.state.inFlight,
            onSelect = { selection.userId = it },
        )
        selected?.let { member ->
            Spacer(Modifier.height(DesignTokens.spacing.x4))
            MemberDetailSection(
                model = model,
                selection = selection,
                member = member,
            )
        }
        Spacer(Modifier.height(DesignTokens.spacing.x4))
        InviteSection(model = model, householdId = current.id)
        Spacer(Modifier.height(DesignTokens.spacing.x6))
        HouseholdSettingsSection(model = model, household = current)
    }
}
