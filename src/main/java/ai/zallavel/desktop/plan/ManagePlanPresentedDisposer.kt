package ai.zallavel.desktop.plan

import ai.zallavel.desktop.household.HouseholdModel

import androidx.compose.runtime.DisposableEffectResult

/** Marks the manage-plan page as no longer presented when the effect leaves composition. */
class ManagePlanPresentedDisposer(private val model: HouseholdModel) : DisposableEffectResult {
    override fun dispose() {
        // Resets the flag so the model stops treating manage-plan as shown.
        model.isManagePlanPresented = false
    }
}
