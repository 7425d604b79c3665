package ai.zallavel.desktop.integrations

/**
 * Entries keep declaration order, with All first as in the protocol filter.
 */
enum class IndexerCategoryFilter(val label: String) {
    All("All"),
    Movies("Movies"),
    TV("TV"),
}
