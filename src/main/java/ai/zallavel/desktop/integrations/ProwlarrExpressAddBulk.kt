package ai.zallavel.desktop.integrations

// Bulk add of the recommended indexers.
internal suspend fun prowlarrExpressAddBulk(viewModel: ProwlarrIndexerBrowserViewModel) {
    // The whole recommended list goes to addBulk in a single call.
    val schemas = viewModel.recommendedSchemas
    viewModel.addBulk(schemas)
}
