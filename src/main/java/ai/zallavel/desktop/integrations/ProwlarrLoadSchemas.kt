package ai.zallavel.desktop.integrations

private suspend fun prowlarrLoadSchemas(viewModel: ProwlarrIndexerBrowserViewModel) {
    // Suspends until the view model's loadSchemas call returns.
    viewModel.loadSchemas()
}
