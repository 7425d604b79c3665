package ai.zallavel.desktop.household

import ai.zallavel.core.net.HouseholdInfo

/**
 * Click handler for saving the identity card, holding the values it needs until it runs.
 */
internal class IdentityCardSaveClick(
    private val household: HouseholdInfo,
    private val myName: String,
    private val state: HouseholdPageState,
    private val householdId: String,
    private val editedDelegate: androidx.compose.runtime.MutableState<String>,
    private val editingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val nameTakenDelegate: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    /**
     * Makes the same saveIdentityCard call as IdentityCardSaveTap, so both paths behave
     * identically.
     */
    override fun invoke() {
        identityCardSave(
            state, household, myName,
            editedDelegate, editingDelegate, nameTakenDelegate, householdId)
    }
}
