package ai.zallavel.desktop

import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.hub.HubGraph
import ai.zallavel.desktop.settings.AutomationPlan

/**
 * Feeds each household standing to the automation plan and tells the hub's watcher only when the
 * plan actually changed. Never returns; it ends with its coroutine.
 */
internal suspend fun followStanding(
    household: HouseholdModel,
    automationPlan: AutomationPlan,
): Nothing = household.standing.collect { standing ->
    if (automationPlan.follow(standing))
        // The watcher is told nothing when follow returns false, so standings that leave the plan
        // unchanged cause no notification.
        HubGraph.watcher.planChanged()
}
