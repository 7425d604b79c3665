package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBSearchResult

private class ItemsIndexedKey(
    private val key: (Int, TMDBSearchResult) -> Any,
    private val items: List<TMDBSearchResult>,
) : (Int) -> Any {
    /**
     * The index must fall within items, and the returned keys must be unique across rows.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
