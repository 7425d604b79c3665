package ai.zallavel.desktop.household

internal class MemberDefaultMaxAgeSetter(
    private val state: HouseholdPageState,
) : Function1<Int, Unit> {
    /**
     * No range check here; the age reaches the state as given.
     */
    override fun invoke(p0: Int) {
        state.setMemberDefaultMaxAge(p0)
    }
}
