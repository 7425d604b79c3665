package ai.zallavel.desktop.household

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.allows
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.DesktopGraph
import ai.zallavel.desktop.components.SettingsCard
import ai.zallavel.desktop.plan.PlanStatePreview
import ai.zallavel.desktop.plan.pushManagePlan
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.shell.ShellPreview
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.drop

/**
 * The Household settings page. An owner manages members, invites and member defaults; a member
 * sees their identity card and may leave the household. State and actions come from
 * [HouseholdPageState].
 */
@Composable
fun HouseholdPage(
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
    selection: HouseholdSelection,
) {
    val scope = rememberCoroutineScope()
    // Page state is rebuilt only for a new model. Its coroutines run in the composition's scope
    // and are cancelled with it.
    val state = remember(model) { HouseholdPageState(model, scope) }
    val accountState by model.accountState.collectAsState()
    val standing by model.standing.collectAsState()
    // The signed-in account's household, keying the LaunchedEffect and choosing the render branch.
    val household = accountState.household
    // Watch for a removal from the household and surface a notice.
    val removedNotice by model.removalWatch.removedNotice.collectAsState()

    // The page owns the model's lifetime. It is disposed when the page leaves composition or a
    // different model is passed.
    DisposableEffect(model) { onDispose { model.dispose() } }
    // Load on entry to the page, then refetch whenever a remote change bumps the beat.
    LaunchedEffect(household?.householdId) {
        // This reads the latest account value at launch instead of the `household` captured at
        // composition.
        state.refresh(model.accountState.value.household)
        // The first beat is skipped because the full refresh above already covers the load on
        // entry. Later beats refetch only members and invites.
        model.beats
            .drop(1)
            .collect {
                // The effect restarts only when the household id changes, so each beat re-reads
                // the current household rather than using the captured one.
                val current = model.accountState.value.household
                state.refreshMembers(current)
                state.refreshInvites(current)
            }
    }

    val pushPlan: () -> Unit = remember(navigator, model) { { pushManagePlan(navigator, model, Tier.Household) } }
    // `selection` is a key because the invite callback closes over it. A stale selection would
    // route the new invite wrongly.
    val addMember: () -> Unit = remember(navigator, model, state, selection) {
        {
            pushAddMember(
                navigator,
                model,
                state.actions,
                state.mediaServer,
                state.plex,
            ) { onInviteAdded(selection, it) }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
        horizontalAlignment = Alignment.Start,
    ) {
        if (removedNotice != null) RemovedCard(model.removalWatch::dismissNotice)
        if (household == null) {
            SettingsCard { Text("No household on this account.", style = MacType.body) }
        } else if (model.isHouseholdOwner()) {
            MembersAndInvitesCard(state, household, selection, pushPlan, addMember)
            // Owner-only member age-rating defaults, gated on the MemberAgeRatings capability.
            MemberDefaultsCard(state, standing.allows(TierCapability.MemberAgeRatings), pushPlan)
        } else {
            IdentityCard(state, household)
            // Demo mode and the staged previews also show the leave affordance.
            val demoMode = DesktopGraph.settingsStore.isDemoMode()
            val flowPreview = PlanStatePreview.current != null || ShellPreview.isStaged()
            if (showsLeaveHousehold(
                    standing,
                    demoMode,
                    flowPreview,
                )
            ) {
                // This is null when there is no standing or entitlement, so the card must accept a
                // missing owner name.
                val owner = standing?.entitlement?.householdOwnerName
                LeaveHouseholdCard(owner, model.leave.present)
            }
        }

        ServerSyncCard()

        // A page-level error, shown in the error color with the callout style.
        state.pageError?.let {
            Text(
                it,
                color = Mac.colors.errorText,
                style = MacType.callout,
            )
        }
    }
}
