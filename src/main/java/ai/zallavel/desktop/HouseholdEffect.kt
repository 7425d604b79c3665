package ai.zallavel.desktop

import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.pipeline.PipelineGraph
import ai.zallavel.desktop.platform.DesktopAnalytics
import ai.zallavel.desktop.platform.DesktopDailyHighlight
import ai.zallavel.desktop.settings.SettingsSeams
import ai.zallavel.desktop.shell.ShellModel
import ai.zallavel.desktop.shell.ShellSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Connects the models that depend on one another: the household model and
 * the seams between the account, household and shell models.
 */
internal suspend fun CoroutineScope.householdEffect(
    household: HouseholdModel,
    seams: SettingsSeams,
    shell: ShellModel,
    account: AccountModel,
) {
    // Media and pipeline both track the household. "Leave household" raises
    // the leave sheet, the reset call reverts the plan to free, and the
    // banner slot retries a failed plan lookup by reloading the household.
    DesktopGraph.media.household.target = household
    PipelineGraph.household.target = household
    DesktopDailyHighlight.install(seams)
    DesktopAnalytics.install(household.standing)
    seams.leaveHousehold = {
        household.leaveHousehold()
    }
    household.leave.present = { shell.sheet = ShellSheet.LeaveHousehold }
    seams.resetPlanToFree = { household.resetPlanToFree() }
    shell.banners.retryPlan = { household.reload() }
    // Launched separately because the standing collect below suspends this function, so this
    // banner would otherwise wait until that collect ends.
    launch {
        // Sets the banner only when planUnconfirmed changes, not on every account state emission.
        account.state.map { a -> a.planUnconfirmed }.distinctUntilChanged().collect { shell
            .banners.planUnconfirmed = it }
    }
    // Wiring must stay above this collect, which suspends here. A missing standing, household or
    // member list counts as one member.
    household.standing.collect { standing ->
        seams.householdMemberCount = standing?.household?.members?.size ?: 1

        // Without a household this screen counts as the owner.
        shell.librarySync.isHouseholdOwner = standing?.isHouseholdOwner ?: true
    }
}
