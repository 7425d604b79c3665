package ai.zallavel.core.settings

/** A US movie certification as TMDB reports it; [displayName] is the certification's own text. */
enum class ContentCertification(val displayName: String, val description: String) {
    G("G", "General Audiences: all ages admitted"),
    PG("PG", "Parental Guidance Suggested: some material may not be suitable for children"),
    PG_13("PG-13", "Parents Strongly Cautioned: some material may be inappropriate for children under 13"),
    R("R", "Restricted: under 17 requires an accompanying parent or adult guardian"),
    NC_17("NC-17", "Adults Only: no one 17 and under admitted"),
    NR("NR", "Not Rated"),
    ;

    companion object {
        /** The certification whose [displayName] or name is [text], ignoring case; null for any other text. */
        fun parse(text: String): ContentCertification? =
            entries.firstOrNull { it.displayName.equals(text, ignoreCase = true) || it.name.equals(text, ignoreCase = true) }
    }
}
