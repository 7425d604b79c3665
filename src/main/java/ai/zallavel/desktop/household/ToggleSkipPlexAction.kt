package ai.zallavel.desktop.household

private class ToggleSkipPlexAction(
    private val receiver: AddMemberWizardState,
) : () -> Unit {
    /**
     * Binds one wizard state, so the toggle can be passed wherever a () -> Unit is expected.
     */
    override fun invoke() = receiver.toggleSkipPlex()
}
