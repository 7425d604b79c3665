package ai.zallavel.desktop.integrations

/**
 * Applies the wizard's settings in the background.
 */
private suspend fun applyInBackground(deps: ArrUiDeps, request: BackgroundApply) {
    // Passes the request on unchanged.
    applySettingsInBackground(deps, request)
}
