package ai.zallavel.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps account state to the current user id, or null when signed out or
 * without a session.
 */
internal class SignedInUserMapper(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AccountState> {
    override suspend fun emit(value: AccountState) {
        // A leftover session is ignored when signedIn is false, so this emits null.
        val stored = value.takeIf { it.signedIn }?.session
        downstream.emit(stored?.userId)
    }
}
