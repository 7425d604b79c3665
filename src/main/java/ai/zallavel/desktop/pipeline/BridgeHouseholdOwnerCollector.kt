package ai.zallavel.desktop.pipeline

import ai.zallavel.desktop.shell.LibrarySyncProtection
import kotlinx.coroutines.flow.FlowCollector

internal class BridgeHouseholdOwnerCollector(private val sync: LibrarySyncProtection) : FlowCollector<Unit> {
    /**
     * Unit carries no data; ownership is re-read from PipelineUi.household on each signal.
     */
    override suspend fun emit(value: Unit) { sync.isHouseholdOwner = PipelineUi.household.isHouseholdOwner() }
}
