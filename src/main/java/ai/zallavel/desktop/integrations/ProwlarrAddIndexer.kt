package ai.zallavel.desktop.integrations

// Per-row add of a single indexer.
internal suspend fun prowlarrAddIndexer(viewModel: ProwlarrIndexerBrowserViewModel, item: IndexerSchemaItem) {
    // Adds only this one schema row. The bulk path uses addBulk instead.
    viewModel.addIndexer(item)
}
