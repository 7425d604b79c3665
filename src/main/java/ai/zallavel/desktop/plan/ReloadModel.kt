package ai.zallavel.desktop.plan

import ai.zallavel.desktop.household.HouseholdModel

/** Reloads the household model. */
class ReloadModel(private val model: HouseholdModel) : () -> Unit {
    /**
     * Lets the model's reload be passed wherever a plain () -> Unit callback is expected.
     */
    override fun invoke() = model.reload()
}
