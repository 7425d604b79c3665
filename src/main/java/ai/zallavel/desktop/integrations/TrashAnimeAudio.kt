package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.AnimePreference
import ai.zallavel.core.arr.SonarrTrashConfiguration

/**
 * Each entry carries the string it is stored as, and of() reads it back. Each entry maps to two
 * separate preference types that must be kept in step.
 */
enum class TrashAnimeAudio(val raw: String) {
    SUBBED("subbed"),
    DUBBED("dubbed"),
    ;

    val displayName: String
        get() = when (this) {
            SUBBED -> "Subtitled"
            DUBBED -> "Dubbed"
        }

    val description: String
        get() = when (this) {
            SUBBED -> "The original Japanese audio, with English subtitles."
            DUBBED -> "English audio, preferring releases that keep the original too."
        }

    val configuration: SonarrTrashConfiguration.AnimePreference
        get() = when (this) {
            SUBBED -> SonarrTrashConfiguration.AnimePreference.SUBBED
            DUBBED -> SonarrTrashConfiguration.AnimePreference.DUBBED
        }

    val profilePreference: AnimePreference
        get() = when (this) {
            SUBBED -> AnimePreference.SUBBED
            DUBBED -> AnimePreference.DUBBED
        }

    companion object {
        /**
         * Returns null for null or unknown input. The match is exact, so any difference in case
         * gives null.
         */
        fun of(raw: String?): TrashAnimeAudio? = entries.firstOrNull { it.raw == raw }
    }
}
