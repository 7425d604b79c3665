package ai.zallavel.desktop.household

import ai.zallavel.desktop.AccountState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs the model's removal watch check for the signed-in user and household of each
 * [AccountState] that has both.
 */
internal class RemovalCheckCollector(
    private val model: HouseholdModel,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // Needs a user id, the signed-in flag and a household; any missing one skips the check.
        val userId = value.session?.userId ?: return
        val household = value.household
        if (!value.signedIn || household == null) return
        model.removalWatch.check(userId, household)
    }
}
