package ai.zallavel.desktop.household

import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

const val HOUSEHOLD_TITLE = "Household"

private const val MEMBERS_TITLE = "Members & Invites"

private const val LOADING_NOTE = "Loading your household."

private const val RATING_DEFAULT_NOTE =
    "Applies to every member without a limit of their own. To give one member a different limit, select them above."

private const val SERVER_SYNC_NOTE =
    "Items imported from Radarr and Sonarr sync through the cloud, so they show up on all your devices. Household members with an accepted invite see them in their requests too."

/**
 * Pushes the Household page onto the settings pane, sharing one selection for the page's lifetime.
 */
fun SettingsPaneNavigator.pushHousehold(model: HouseholdModel) {
    // Created outside composition, so the content lambda keeps the same selection for as long as
    // this page stays pushed, even if its content leaves composition and returns.
    val selection = HouseholdSelection()
    push(
        SettingsPage(
            HOUSEHOLD_TITLE,
            content = { HouseholdPage(model, this, selection) },
        ),
    )
}

/** Household page with a selection remembered across recompositions. */
@Composable
fun HouseholdPage(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
) {
    // This selection lasts only while this call stays in composition; leaving and re-entering
    // starts a fresh one.
    val selection = remember { HouseholdSelection() }

    HouseholdPage(model = model, navigator = navigator, selection = selection)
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
