package ai.zallavel.desktop.household

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.desktop.AccountState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [AccountState] of the upstream to its [HouseholdStanding]
 * through [HouseholdModel.standingOf].
 */
class HouseholdStandingFlow(
    private val upstream: Flow<AccountState>,
    private val model: HouseholdModel,
) : Flow<HouseholdStanding?> {
    /**
     * Each collect starts a fresh upstream collection, so standingOf runs again per collector.
     */
    override suspend fun collect(collector: FlowCollector<HouseholdStanding?>) {
        // One emission per upstream state, in order; repeated standings are not filtered.
        upstream.collect { state -> collector.emit(model.standingOf(state)) }
    }
}
