package ai.zallavel.desktop

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.shell.ShellModel

import kotlinx.coroutines.flow.filterNotNull

/**
 * Fires the shell's celebration for each purchase success tier the household reports, then
 * clears the signal so it can fire again for the next one.
 */
internal suspend fun collectPurchaseSuccess(household: HouseholdModel, shell: ShellModel) = household.purchaseSuccessTier
    .filterNotNull()
    .collect { tier ->
        // No shell celebration while the Manage Plan page is presented: the signal is left for
        // the page, which celebrates inline and clears it.
        if (!household.isManagePlanPresented) {
            household.clearPurchaseSuccess()
            shell.celebrate(tier)
        }
    }
