package ai.zallavel.core.rename

/**
 * Fills a filename template ("{Series Title} - S{s}E{e} - {Episode Title} [{Resolution}]") with one
 * file's values and gives the file name without its extension.
 *
 * Tokens: `{Title}` and `{Series Title}` (the title), `{Year}`, `{TMDB ID}` (as "{tmdb-123}", the
 * form Plex and Jellyfin read), `S{s}E{e}` (two-digit season and episode), `{s}`, `{e}`,
 * `{Episode Title}`, the release tags `{Resolution}` `{Source}` `{Quality}` `{Video Codec}`
 * `{Audio Codec}`, and `{text}` for each custom token text in [Values.customTagOrder], which prints
 * that text. A token with no value prints nothing, and the brackets, parentheses and " - "
 * separators left empty around it go too. Characters a file name can't hold are replaced in the
 * values (":" and "/" become dashes), never in the template's own text.
 */
object FilenameTemplateRenderer {

    data class Values(
        val title: String,
        val year: String,
        val season: Int? = null,
        val episode: Int? = null,
        val episodeTitle: String? = null,
        val tags: ReleaseNameTags = ReleaseNameTags(),
        val customTagOrder: List<String> = emptyList(),
        val tmdbId: Int = 0,
    )

    fun render(template: String, type: MediaType, values: Values): String {
        val episodic = type != MediaType.movie
        val season = values.season?.takeIf { episodic }
        val episode = values.episode?.takeIf { episodic }
        val seasonEpisode = if (season != null && episode != null) "S%02dE%02d".format(season, episode) else ""
        val filled = TOKEN.replace(template) { m ->
            if (m.groupValues[1].isNotEmpty()) return@replace seasonEpisode
            val value = when (val token = m.groupValues[2]) {
                "Title", "Series Title" -> values.title
                "Year" -> values.year
                "TMDB ID" -> if (values.tmdbId > 0) "{tmdb-${values.tmdbId}}" else ""
                "s" -> season?.let { "%02d".format(it) }
                "e" -> episode?.let { "%02d".format(it) }
                "Episode Title" -> values.episodeTitle?.takeIf { episodic }
                "Resolution" -> values.tags.resolution
                "Source" -> values.tags.source
                "Quality" -> values.tags.quality
                "Video Codec" -> values.tags.videoCodec
                "Audio Codec" -> values.tags.audioCodec
                else -> token.takeIf { it in values.customTagOrder }
            }
            if (m.groupValues[2] == "TMDB ID") value.orEmpty() else safe(value.orEmpty())
        }
        return tidy(filled)
    }

    /** Removes what empty tokens leave behind, until nothing changes. */
    private fun tidy(text: String): String {
        var current = text
        while (true) {
            var next = current
            for ((pattern, replacement) in CLEANUPS) next = pattern.replace(next, replacement)
            next = next.trim().trim('-', '.').trim()
            if (next == current) return next
            current = next
        }
    }

    /** A value as a file name may hold it. */
    private fun safe(value: String): String =
        value.replace(Regex("\\s*:\\s+"), " - ")
            .replace(Regex("[:/\\\\]"), "-")
            .replace(Regex("[?*\"<>|]"), "")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** "S{s}E{e}" as one token (group 1), or any other `{name}` (group 2). */
    private val TOKEN = Regex("(S\\{s\\}E\\{e\\})|\\{([^{}]+)\\}")

    private val CLEANUPS = listOf(
        Regex("\\(\\s*\\)") to "",
        Regex("\\[\\s*\\]") to "",
        Regex("([\\[(])\\s+") to "$1",
        Regex("\\s+([\\])])") to "$1",
        Regex("\\s+-(\\s+-)+(\\s+|$)") to " - ",
        // A dash left before a bracketed group or the TMDB id: "S01E07 -  [1080p]".
        Regex("\\s+-\\s+(?=[\\[({])") to " ",
        Regex("^\\s*-\\s+") to "",
        Regex("\\s+-\\s*$") to "",
        Regex("\\s{2,}") to " ",
    )
}
