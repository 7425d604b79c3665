package ai.zallavel.desktop.integrations

/**
 * Entries keep declaration order, with All first as in the category filter.
 */
enum class IndexerProtocolFilter(val label: String) {
    All("All"),
    Torrent("Torrent"),
    Usenet("Usenet"),
}
