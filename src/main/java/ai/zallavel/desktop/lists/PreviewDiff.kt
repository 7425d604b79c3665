package ai.zallavel.desktop.lists

import ai.zallavel.core.tmdb.TMDBSearchResult

/** The preview's diff against the saved list, at row-key granularity. */
internal class PreviewDiff(
    saved: List<TMDBSearchResult>,
    preview: List<TMDBSearchResult>,
    maxItems: Int,
) {
    /** Row keys in the preview that aren't in the saved list. */
    val joining: Set<String>
    /** Saved rows missing from the preview (only the first 40 saved rows when capped). */
    val leaving: List<TMDBSearchResult>
    /** The preview is cut at the cap though the list is larger. */
    val isCapped: Boolean

    init {
        val cap = 40
        val savedKeys = saved.map { it.rowKey }.toSet()
        val previewKeys = preview.map { it.rowKey }.toSet()
        joining = previewKeys - savedKeys
        // Capped only when the list allows more than 40 and the preview holds at least 40. For
        // example, maxItems 100 and preview 40 means capped.
        isCapped = maxItems > cap && preview.size >= cap
        // When capped, saved rows beyond 40 are skipped, so they aren't reported as leaving.
        val head = if (isCapped) saved.take(cap) else saved
        leaving = head.filter { it.rowKey !in previewKeys }
    }
}
