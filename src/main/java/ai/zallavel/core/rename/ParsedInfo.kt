package ai.zallavel.core.rename

/**
 * What a file name says about its media: the title as written, its type, and the year, season and
 * episode when the name carries them. An anime name numbered across seasons ("Show - 1045") keeps
 * that number in [absoluteEpisode] until it is mapped to a season and episode.
 */
data class ParsedInfo(
    val title: String,
    val mediaType: MediaType,
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val absoluteEpisode: Int? = null,
    val tags: ReleaseNameTags = ReleaseNameTags(),
)

/** Reads [ParsedInfo] from release-style file names, with no outside help. */
object ReleaseNameParser {
    /**
     * Parses [fileName] (with or without its extension):
     * - "Show.Name.S01E02..." or "Show Name 1x02" is a series episode, the title being the text
     *   before the episode mark;
     * - "[Group] Show Name - 12 [1080p]" (a bracketed group first) is anime: "S01E12" in it gives a
     *   season and episode, a bare number an absolute episode;
     * - anything else (a bracketed group with no episode number too) is a movie, titled by the text before its last year (a year at the very start
     *   is part of the title, as in "2001 A Space Odyssey 1968") or else before the first release tag.
     * A year inside a series title ("Show 2019 S01E01") becomes [ParsedInfo.year]. Release tags are
     * read from the text after the title only, so a title word such as "Web" is not a tag.
     */
    fun parse(fileName: String): ParsedInfo {
        val base = fileName.substringBeforeLast('.').takeIf { fileName.substringAfterLast('.').lowercase() in MEDIA_EXTENSIONS }
            ?: fileName
        val group = LEADING_GROUP.find(base)
        val body = if (group != null) base.substring(group.range.last + 1) else base
        val isAnime = group != null

        EPISODE.find(body)?.let { m ->
            val (title, year) = titleAndYear(body.substring(0, m.range.first))
            val season = (m.groups[1] ?: m.groups[3])!!.value.toInt()
            val episode = (m.groups[2] ?: m.groups[4])!!.value.toInt()
            return ParsedInfo(
                title, if (isAnime) MediaType.anime else MediaType.series, year, season, episode,
                tags = ReleaseNameTags.parse(body.substring(m.range.last + 1)),
            )
        }
        if (isAnime) {
            ABSOLUTE.find(body)?.let { m ->
                val (title, year) = titleAndYear(body.substring(0, m.range.first))
                return ParsedInfo(
                    title, MediaType.anime, year, absoluteEpisode = m.groups[1]!!.value.toInt(),
                    tags = ReleaseNameTags.parse(body.substring(m.range.last + 1)),
                )
            }
        }
        // Only years before the first release tag count, so a group name such as "GRP2011" is not one.
        val tagStart = firstTag(body) ?: body.length
        val year = YEAR.findAll(body).lastOrNull {
            it.range.first < tagStart && clean(body.substring(0, it.range.first)).isNotEmpty()
        }
        val titleEnd = year?.range?.first ?: tagStart
        val restStart = year?.range?.last?.plus(1) ?: titleEnd
        return ParsedInfo(
            clean(body.substring(0, titleEnd)),
            MediaType.movie,
            year?.value?.toInt(),
            tags = ReleaseNameTags.parse(body.substring(restStart)),
        )
    }

    /** The title before an episode mark, with a trailing year taken out of it. */
    private fun titleAndYear(text: String): Pair<String, Int?> {
        val cleaned = clean(text)
        val year = TRAILING_YEAR.find(cleaned)?.takeIf { it.range.first > 0 }
        return if (year == null) cleaned to null else clean(cleaned.substring(0, year.range.first)) to year.groupValues[1].toInt()
    }

    private fun firstTag(text: String): Int? = RELEASE_TAG.find(text)?.range?.first

    /** Dots and underscores read as spaces; brackets, stray dashes and extra spaces go. */
    private fun clean(text: String): String =
        text.replace(Regex("[._]"), " ")
            .replace(Regex("[\\[\\](){}]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim(' ', '-')
            .trim()

    /** File extensions taken off before parsing. */
    val MEDIA_EXTENSIONS = setOf("mkv", "mp4", "m4v", "avi", "mov", "wmv", "ts", "m2ts", "webm", "mpg", "mpeg", "flv")

    private val LEADING_GROUP = Regex("^\\s*\\[[^\\]]+\\]\\s*")
    private val EPISODE = Regex(
        "(?<![A-Za-z0-9])(?:S(\\d{1,2})[ ._-]?E(\\d{1,3})|(\\d{1,2})x(\\d{2,3}))(?![0-9])",
        RegexOption.IGNORE_CASE,
    )
    private val ABSOLUTE = Regex("\\s-\\s(\\d{1,4})(?:v\\d)?(?![0-9])")
    private val YEAR = Regex("(?<![0-9])(19\\d{2}|20\\d{2})(?![0-9])")
    private val TRAILING_YEAR = Regex("(?:^|\\s)\\(?(19\\d{2}|20\\d{2})\\)?$")
    private val RELEASE_TAG = Regex(
        "(?<![A-Za-z0-9])(?:2160p|1080p|1080i|720p|576p|480p|4k|uhd|blu-?ray|web-?dl|web-?rip|webrip|hdtv|" +
            "dvd-?rip|bd-?rip|br-?rip|remux|x264|x265|hevc|h[ .]?26[45]|proper|repack|extended|unrated)(?![A-Za-z0-9])",
        RegexOption.IGNORE_CASE,
    )
}
