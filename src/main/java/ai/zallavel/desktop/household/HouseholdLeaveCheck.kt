package ai.zallavel.desktop.household

/**
 * Leaves [householdId] through the model's actions and reports whether
 * the returned list contains that household.
 */
class HouseholdLeaveCheck(
    private val model: HouseholdModel,
    private val householdId: String,
) {

    /**
     * True only when the list returned after leaving still holds householdId.
     */
    suspend operator fun invoke(): Boolean = model.actions.leaveHousehold(householdId)
        .contains(householdId)
}
