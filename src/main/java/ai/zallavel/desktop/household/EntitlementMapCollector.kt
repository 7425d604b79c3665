package ai.zallavel.desktop.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.desktop.AccountState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an [AccountState] stream to its entitlement, forwarding each mapped value to [downstream].
 */
public class EntitlementMapCollector(
    private val downstream: FlowCollector<Entitlement?>,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // A null entitlement is forwarded as is, one downstream emission per upstream state.
        downstream.emit(value.entitlement)
    }
}
