package ai.zallavel.desktop.household

internal class ReGrabAllowedSaver(
    private val state: HouseholdPageState,
) : Function1<Boolean, Unit> {
    /**
     * Hands the toggled flag to the state to save it.
     */
    override fun invoke(p0: Boolean) {
        state.saveReGrabAllowed(p0)
    }
}
