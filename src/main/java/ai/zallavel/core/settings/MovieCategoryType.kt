package ai.zallavel.core.settings

/**
 * The kind of a movie category rule. The built-in kinds come with a name, an icon and the TMDB
 * keywords they match; [CUSTOM] rules carry only what the user gives them.
 */
enum class MovieCategoryType(
    val displayName: String,
    val icon: String,
    val defaultKeywords: List<String>,
) {
    STAND_UP("Stand-Up Comedy", "theatermasks", listOf("stand-up comedy", "stand up", "comedy special")),
    CONCERT("Concerts", "music.mic", listOf("concert film", "concert", "live performance")),
    CHRISTMAS("Christmas", "gift", listOf("christmas", "holiday", "santa claus")),
    CUSTOM("Custom", "folder.badge.gearshape", emptyList()),
    ;

    companion object {
        /** The icon a rule has until one is picked or suggested. */
        const val DEFAULT_ICON = "folder.badge.gearshape"

        /** Word fragments and the icon each suggests, checked in order. */
        private val suggestions = listOf(
            "christmas" to "gift", "holiday" to "gift",
            "concert" to "music.mic", "music" to "music.mic",
            "stand" to "theatermasks", "comedy" to "theatermasks",
            "documentar" to "film", "kid" to "figure.and.child.holdinghands",
            "family" to "figure.and.child.holdinghands", "sport" to "sportscourt",
            "horror" to "moon.stars", "anime" to "sparkles",
        )

        /** Every icon a rule can take, the default first. */
        val availableIcons: List<String> = listOf(DEFAULT_ICON) + suggestions.map { it.second }.distinct()

        /**
         * The icon suggested by the first keyword containing a known fragment, ignoring case;
         * [DEFAULT_ICON] when none does.
         */
        fun suggestIcon(keywords: List<String>): String =
            keywords.firstNotNullOfOrNull { keyword ->
                suggestions.firstOrNull { keyword.lowercase().contains(it.first) }?.second
            } ?: DEFAULT_ICON
    }
}
