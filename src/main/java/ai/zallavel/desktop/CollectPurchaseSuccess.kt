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
        household.clearPurchaseSuccess()
        // No celebration while the Manage Plan modal is presented.
        if (!household.isManagePlanPresented)
            // The signal is already cleared, so a success that arrives while the modal is up is
            // dropped, not shown later.
            shell.celebrate(tier)
    }
