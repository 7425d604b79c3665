package ai.zallavel.core.arr

/** The audio kept for anime series: the original with subtitles, or a dub. */
enum class AnimePreference(val raw: String) {
    SUBBED("subbed"),
    DUBBED("dubbed"),
}
