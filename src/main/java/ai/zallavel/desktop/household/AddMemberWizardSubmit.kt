package ai.zallavel.desktop.household

/**
 * Suspends until addMember returns; as a private top-level extension, only this file can call it.
 */
private suspend fun AddMemberWizardState.submit() {
    addMember()
}
