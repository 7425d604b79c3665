package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBSearchResult
import java.text.Normalizer
import java.time.Instant
import java.util.Locale

/**
 * Reorders a TMDb search result page so franchise roots outrank their spin-offs.
 *
 *  - Name = title with one leading article ("The "/"A "/"An " when that did not
 *    already start the query) stripped; comparison is NFD-diacritic-folded and
 *    lowercased. A result "starts with" the query when its name equals the
 *    query or continues with a non-alphanumeric character (word boundary).
 *  - Prominence = vote count.
 * The most-voted prefix-matching result is promoted to position 0. Prefixing
 * results whose names extend the leader's name follow when they reach a
 * prominence floor (10 % of the leader's votes) or carry a release mark; those
 * are ordered unmarked first, then by release date (blank last). The remaining
 * prefix-matching results follow by vote count. Everything else keeps TMDb's
 * relevance order.
 */
object DiscoverSearchRanking {
    private val leadingArticles = listOf("the ", "a ", "an ")

    /** A prefixing result must draw at least this fraction of the leader's votes. */
    private const val WELL_KNOWN_SHARE = 0.1

    fun ranked(
        results: List<TMDBSearchResult>,
        query: String,
        now: Instant = Instant.now(),
    ): List<TMDBSearchResult> {
        val q = fold(query)
        // A query that folds to nothing, such as blank input or only combining marks, leaves
        // TMDb's order untouched.
        if (q.isEmpty()) return results

        // An article is kept when the query itself starts with it, so "the thing" still matches
        // "The Thing" while "thing" matches it too.
        val names = results.map { name(it.title, q) }
        // List positions is the stable tie-breaker so equal vote counts keep
        // TMDb's relevance order (deterministic sort, no shuffling).
        val leads = results.indices.filter { startsWith(names[it], q) }
        // maxByOrNull keeps the first of equal maxima, so ties go to the earlier TMDb position.
        // With no prefix match the page is returned as is.
        val top = leads.maxByOrNull { results[it].voteCount } ?: return results
        // For example, 20,000 leader votes give a floor of 2,000.0. A zero-vote result qualifies
        // only through a release mark, even when the leader has zero.
        val wellKnownFloor = results[top].voteCount * WELL_KNOWN_SHARE

        // Names must extend the leader's at a word boundary: "alien 3" follows "alien", "aliens"
        // does not. The "9999" fallback puts blank dates after year-first date strings.
        val franchise = leads
            .filter { i ->
                i != top &&
                    names[i].length > names[top].length &&
                    startsWith(names[i], names[top]) &&
                    (
                        results[i].voteCount > 0 &&
                            results[i].voteCount >= wellKnownFloor ||
                            releaseMark(results[i], now) != null
                        )
            }
            // Unmarked first, then by release date (blank last).
            .sortedWith(
                compareBy(
                    { releaseMark(results[it], now) != null },
                    { results[it].releaseDate?.takeIf { d -> d.isNotBlank() } ?: "9999" },
                ),
            )
        val sameStart = (leads - franchise.toSet() - top)
            .sortedByDescending { results[it].voteCount }
        val rest = results.indices.filter { it !in leads }

        return (listOf(top) + franchise + sameStart + rest).map { results[it] }
    }

    private fun name(title: String, foldedQuery: String): String {
        val t = fold(title)
        val article = leadingArticles.firstOrNull {
            t.startsWith(it) && !foldedQuery.startsWith(it)
        }
        return if (article != null) t.removePrefix(article) else t
    }

    /**
     * "star" matches "star" and "star wars", but not "stargate".
     */
    private fun startsWith(name: String, prefix: String): Boolean =
        name.startsWith(prefix) &&
            (name.length == prefix.length || !name[prefix.length].isLetterOrDigit())

    /** NFD-strip combining diacritics, lowercase, collapse whitespace. */
    private fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .trim()
            .replace("\\s+".toRegex(), " ")
}
