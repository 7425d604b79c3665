package ai.zallavel.desktop.integrations

/**
 * Applies the wizard's settings while the wizard stays open. The boolean passed on is set only when the wizard
 * is not embedded.
 */
private suspend fun applyForeground(
    deps: ArrUiDeps,
    state: TrashWizardState,
    embedded: Boolean,
    onDismiss: () -> Unit,
) {
    // onDismiss is handed on as is and is not called here.
    applySettings(
        deps,
        state,
        !embedded,
        onDismiss,
    )
}
