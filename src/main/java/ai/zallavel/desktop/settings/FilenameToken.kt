package ai.zallavel.desktop.settings

import java.util.UUID

/** A draggable token in one row. [id] keeps duplicate tokens distinct. */
internal data class FilenameToken(
    val label: String,
    val token: String,
    val id: String = UUID.randomUUID().toString(),
) {
    /** A copy with a fresh identity. */
    fun uniqueCopy(): FilenameToken = FilenameToken(label, token)

    companion object {
        val releaseTokens: List<FilenameToken> = listOf(
            FilenameToken("Resolution", "{Resolution}"),
            FilenameToken("Source", "{Source}"),
            FilenameToken("Quality", "{Quality}"),
            FilenameToken("Video Codec", "{Video Codec}"),
            FilenameToken("Audio Codec", "{Audio Codec}"),
        )

        // Derived from releaseTokens, so a token added there is also bracketed by
        // toTemplateString.
        val bracketedTokens: Set<String> = releaseTokens.map { it.token }.toSet()

        val tmdbToken: FilenameToken = FilenameToken("TMDB ID", "{TMDB ID}")

        val movieTokens: List<FilenameToken> = listOf(
            FilenameToken("Movie Title", "{Title}"),
            FilenameToken("Year", "{Year}"),
            tmdbToken,
        ) + releaseTokens

        val seriesTokens: List<FilenameToken> = listOf(
            FilenameToken("Series Title", "{Series Title}"),
            FilenameToken("Season and Episode", "{s_e_combined}"),
            FilenameToken("Episode Title", "{Episode Title}"),
            FilenameToken("Year", "{Year}"),
            tmdbToken,
        ) + releaseTokens

        private val tokenPattern = Regex("""\{[^}]+\}""")

        /** Splits a saved template into draggable tokens. */
        fun parse(template: String, available: List<FilenameToken>): List<FilenameToken> {
            // Reverses the S{s}E{e} expansion; without it {s} and {e} would be matched alone and
            // dropped as unknown.
            val replaced = template.replace("S{s}E{e}", "{s_e_combined}")
            // Separators and text between placeholders are discarded, placeholders not in
            // available are skipped, and each match gets a fresh id.
            return tokenPattern.findAll(replaced).mapNotNull { match ->
                available.firstOrNull { it.token == match.value }?.uniqueCopy()
            }.toList()
        }
    }
}
