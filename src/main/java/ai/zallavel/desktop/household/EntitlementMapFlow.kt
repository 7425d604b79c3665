package ai.zallavel.desktop.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.desktop.AccountState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A cold flow mapping each account state of [upstream] to its entitlement (see
 * [EntitlementMapCollector]).
 */
public class EntitlementMapFlow(
    private val upstream: Flow<AccountState>,
) : Flow<Entitlement?> {
    override suspend fun collect(collector: FlowCollector<Entitlement?>) {
        // Each collect wraps the caller's collector afresh, so every collection runs upstream
        // anew.
        upstream.collect(EntitlementMapCollector(collector))
    }
}
