package ai.zallavel.desktop.household

/**
 * Ignores the emitted number; each emission refreshes the page from the current household.
 */
internal class HouseholdRefresher(
    private val state: HouseholdPageState,
    private val model: HouseholdModel,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    /**
     * The value is unused, so any emission triggers the same refresh.
     */
    override suspend fun emit(value: Int) {
        state.refresh(model.accountState.value.household)
    }
}
