package ai.zallavel.desktop.household

import ai.zallavel.desktop.AccountState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A cold flow mapping each account state of [upstream] to its signed-in flag (see [SignedInMapCollector]). */
public class SignedInMapFlow(
    private val upstream: Flow<AccountState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect wraps the caller's collector afresh, so upstream runs once per collection.
        upstream.collect(SignedInMapCollector(collector))
    }
}
