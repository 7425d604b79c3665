package ai.zallavel.desktop.hub

import ai.zallavel.core.tmdb.TMDBSearchResult

private class ItemsIndexedContentType(
    private val items: List<TMDBSearchResult>,
) : (Int) -> Any? {
    // All rows share a single (unspecified) content type.
    override fun invoke(index: Int): Any? {
        // The item is read only so that an out-of-range index still throws.
        items[index]
        return null
    }
}
