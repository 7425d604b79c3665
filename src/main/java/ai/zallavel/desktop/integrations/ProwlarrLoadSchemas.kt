package ai.zallavel.desktop.integrations

internal suspend fun prowlarrLoadSchemas(viewModel: ProwlarrIndexerBrowserViewModel) {
    // Suspends until the view model's loadSchemas call returns.
    viewModel.loadSchemas()
}
