package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.shell.SettingsPaneNavigator

/** Gives the plan panes the household model and the settings navigator. */
class PlanAccess(val model: HouseholdModel, val navigator: SettingsPaneNavigator) {
    /** Push the manage-plan page, focused on the given tier if any. */
    fun openPlans(focus: Tier?) = pushManagePlan(navigator, model, focus)
}
