package ai.zallavel.desktop.household

import kotlinx.coroutines.flow.FlowCollector

/** Wakes the heartbeat whenever a signed-in state is emitted. */
internal class WakeOnSignInCollector(
    private val model: HouseholdModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Every true emission wakes it, repeats included; false does nothing.
        if (value) model.heartbeat.wake()
    }
}
