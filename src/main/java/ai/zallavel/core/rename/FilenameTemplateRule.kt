package ai.zallavel.core.rename

/**
 * The filename template each media type uses: its default, and the one token a template must keep
 * so that two files can never get the same name (the title for a movie, the season and episode for
 * an episode).
 */
object FilenameTemplateRule {
    const val movieDefault = "{Title} ({Year})"
    const val seriesDefault = "{Series Title} - S{s}E{e} - {Episode Title}"
    const val animeDefault = "{Series Title} - S{s}E{e} - {Episode Title}"

    /** The required token as the template editor names it; its chip can't be removed. */
    fun requiredToken(type: MediaType): String? = when (type) {
        MediaType.movie -> "{Title}"
        MediaType.series, MediaType.anime -> SEASON_EPISODE_TOKEN
    }

    /**
     * The template to store and render for [type]: [template] itself, or the type's default when it
     * is null, blank or lacks the required token.
     */
    fun effective(template: String?, type: MediaType): String {
        val required = requiredToken(type)?.let { if (it == SEASON_EPISODE_TOKEN) "S{s}E{e}" else it }
        return template?.takeIf { it.isNotBlank() && (required == null || required in it) } ?: default(type)
    }

    fun default(type: MediaType): String = when (type) {
        MediaType.movie -> movieDefault
        MediaType.series -> seriesDefault
        MediaType.anime -> animeDefault
    }

    /** The editor's single chip for "S{s}E{e}". */
    private const val SEASON_EPISODE_TOKEN = "{s_e_combined}"
}
