package ai.zallavel.desktop.household

import ai.zallavel.desktop.AccountState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps an [AccountState] stream to its signed-in flag, forwarding each mapped value to [downstream].
 */
public class SignedInMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // Forwards every flag as is, repeats included; no deduplication happens here.
        downstream.emit(value.signedIn)
    }
}
