package ai.zallavel.core.discover

import java.util.Locale

/** A genre a search names. [icon] is an SF-symbol name. */
data class GenreSearchMatch(val displayName: String, val icon: String)

/** Words that only say what kind of title is wanted: "horror movies", "korean shows". */
private val KIND_WORDS = Regex("\\s+(movies?|films?|shows?|tv shows?|series|tv)$")

/** [query] lowercased and trimmed, without a trailing kind word. */
internal fun aliasKey(query: String): String =
    query.lowercase(Locale.ROOT).trim().replace(Regex("\\s+"), " ").replace(KIND_WORDS, "")

/** Search words that name a genre ("scary", "sci-fi", "rom com"). */
object GenreAliasRegistry {
    private val genres = listOf(
        GenreSearchMatch("Action", "bolt.fill") to listOf("action"),
        GenreSearchMatch("Adventure", "map.fill") to listOf("adventure", "adventures"),
        GenreSearchMatch("Animation", "wand.and.stars") to listOf("animation", "animated", "cartoon", "cartoons"),
        GenreSearchMatch("Comedy", "face.smiling.fill") to listOf("comedy", "comedies", "funny"),
        GenreSearchMatch("Crime", "shield.fill") to listOf("crime", "heist", "gangster"),
        GenreSearchMatch("Documentary", "doc.text.fill") to listOf("documentary", "documentaries", "docs", "docuseries"),
        GenreSearchMatch("Drama", "theatermasks.fill") to listOf("drama", "dramas"),
        GenreSearchMatch("Family", "figure.2.and.child.holdinghands") to listOf("family", "kids", "children"),
        GenreSearchMatch("Fantasy", "sun.dust.fill") to listOf("fantasy"),
        GenreSearchMatch("History", "book.fill") to listOf("history", "historical", "period"),
        GenreSearchMatch("Horror", "eyes.inverse") to listOf("horror", "scary"),
        GenreSearchMatch("Music", "music.note") to listOf("music", "musical", "musicals"),
        GenreSearchMatch("Mystery", "questionmark.circle.fill") to listOf("mystery", "mysteries", "whodunit"),
        GenreSearchMatch("Romance", "heart.fill") to listOf("romance", "romantic", "rom com", "romcom", "rom-com", "love"),
        GenreSearchMatch("Science Fiction", "circle.circle.fill") to listOf("science fiction", "sci-fi", "scifi", "sci fi"),
        GenreSearchMatch("Thriller", "exclamationmark.triangle.fill") to listOf("thriller", "thrillers", "suspense"),
        GenreSearchMatch("War", "shield") to listOf("war"),
        GenreSearchMatch("Western", "sun.max.fill") to listOf("western", "westerns", "cowboy"),
        GenreSearchMatch("Reality", "tv.fill") to listOf("reality"),
    )

    /** The genre [query] names, if it names one. */
    fun match(query: String): GenreSearchMatch? {
        val key = aliasKey(query)
        return genres.firstOrNull { (_, aliases) -> key in aliases }?.first
    }
}
