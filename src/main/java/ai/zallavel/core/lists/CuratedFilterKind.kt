package ai.zallavel.core.lists

/**
 * One kind of condition a list's filter can hold; each shows as a pill on the list's page and a
 * group in its editor. [rawValue] keys it; [emptySummary] stands for it while it holds no value.
 */
enum class CuratedFilterKind(val rawValue: String, val label: String, val emptySummary: String) {
    GENRE("genre", "Genre", "Any genre"),
    CERTIFICATION("certification", "Age rating", "Any age rating"),
    RUNTIME("runtime", "Runtime", "Any length"),
    PROVIDER("provider", "Streaming", "Any service"),
    NETWORK("network", "Network", "Any network"),
    RELEASED("released", "Released", "Any time"),
    RATING("rating", "Rating", "Any rating"),
    VOTES("votes", "Votes", "Any number of votes"),
    ;

    /** The sections the Add Filter menu lists the kinds under. */
    enum class Group(val label: String, val kinds: List<CuratedFilterKind>) {
        CONTENT("What it is", listOf(GENRE, CERTIFICATION, RUNTIME)),
        WHERE("Where and when", listOf(PROVIDER, NETWORK, RELEASED)),
        RECEPTION("How it was received", listOf(RATING, VOTES)),
    }

    /**
     * Whether a list of [media] can use this kind. Networks are for shows; age ratings follow a
     * different system for movies and shows, so an All Titles list has neither.
     */
    fun allows(media: CuratedMediaType): Boolean = when (this) {
        NETWORK -> media == CuratedMediaType.SHOW
        CERTIFICATION -> media != CuratedMediaType.ALL
        else -> true
    }

    /** The pill's heading for [filter]: the kinds that depend on a country name it. */
    fun groupLabel(filter: CuratedListFilter): String = when (this) {
        CERTIFICATION -> "$label (${filter.certificationCountry})"
        PROVIDER -> "$label in ${filter.providerRegion}"
        else -> label
    }

    /** Whether [filter] narrows the list by this kind. */
    fun isActive(filter: CuratedListFilter): Boolean = when (this) {
        GENRE -> filter.genres.isNotEmpty() || filter.excludedGenres.isNotEmpty()
        CERTIFICATION -> filter.certifications.isNotEmpty()
        RUNTIME -> filter.range != null
        PROVIDER -> filter.providers.isNotEmpty() || filter.excludedProviders.isNotEmpty()
        NETWORK -> filter.networks.isNotEmpty()
        RELEASED -> filter.releasedWithinDays != null
        RATING -> filter.minRating != null
        VOTES -> filter.minVotes != null
    }

    /**
     * The values [filter] holds for this kind, included ones first; [name] names a TMDB id (a
     * genre, service or network).
     */
    fun chips(filter: CuratedListFilter, name: (CuratedFilterKind, Int) -> String): List<CuratedFilterChip> {
        fun ids(included: Set<Int>, excluded: Set<Int>) =
            included.map { CuratedFilterChip(this, "$it", name(this, it)) } +
                excluded.map { CuratedFilterChip(this, "$it", name(this, it), isExcluded = true) }
        fun one(label: String?) = listOfNotNull(label?.let { CuratedFilterChip(this, rawValue, it) })
        return when (this) {
            GENRE -> ids(filter.genres, filter.excludedGenres)
            CERTIFICATION -> filter.certifications.map { CuratedFilterChip(this, it, it) }
            RUNTIME -> one(filter.range?.let(::runtimeLabel))
            PROVIDER -> ids(filter.providers, filter.excludedProviders)
            NETWORK -> ids(filter.networks, emptySet())
            RELEASED -> one(filter.releasedWithinDays?.let(::daysText))
            RATING -> one(filter.minRating?.let(::ratingText))
            VOTES -> one(filter.minVotes?.let(::votesText))
        }
    }

    /** [filter] without this kind's condition. */
    internal fun cleared(filter: CuratedListFilter): CuratedListFilter = when (this) {
        GENRE -> filter.copy(genres = emptySet(), excludedGenres = emptySet())
        CERTIFICATION -> filter.copy(certifications = emptySet())
        RUNTIME -> filter.copy(range = null)
        PROVIDER -> filter.copy(providers = emptySet(), excludedProviders = emptySet())
        NETWORK -> filter.copy(networks = emptySet())
        RELEASED -> filter.copy(releasedWithinDays = null)
        RATING -> filter.copy(minRating = null)
        VOTES -> filter.copy(minVotes = null)
    }

    /** [filter] without the value [chip] stands for. */
    internal fun without(filter: CuratedListFilter, chip: CuratedFilterChip): CuratedListFilter {
        val id = chip.key.toIntOrNull() ?: 0
        return when (this) {
            GENRE -> if (chip.isExcluded) filter.copy(excludedGenres = filter.excludedGenres - id) else filter.copy(genres = filter.genres - id)
            CERTIFICATION -> filter.copy(certifications = filter.certifications - chip.key)
            PROVIDER -> if (chip.isExcluded) filter.copy(excludedProviders = filter.excludedProviders - id) else filter.copy(providers = filter.providers - id)
            NETWORK -> filter.copy(networks = filter.networks - id)
            else -> cleared(filter)
        }
    }

    /** What is wrong with this kind's condition in [filter]; null when nothing is. */
    internal fun problem(filter: CuratedListFilter): String? {
        val range = filter.range
        return when {
            isActive(filter) && !allows(filter.mediaType) -> "Not available for ${filter.mediaType.label.lowercase()}."
            this == RUNTIME && range?.min != null && range.max != null && range.min > range.max ->
                "The shortest runtime is longer than the longest."
            else -> null
        }
    }
}

/** One value of a filter condition as a chip: a genre, a service, "90 min or longer". [key] identifies it within [kind]. */
data class CuratedFilterChip(
    val kind: CuratedFilterKind,
    val key: String,
    val label: String,
    val isExcluded: Boolean = false,
)

/** [chips] split into the values a condition keeps and the ones it leaves out; a side without chips is left out. */
class CuratedChipGroups(chips: List<CuratedFilterChip>) {
    enum class Side(val heading: String) {
        INCLUDED("Includes"),
        EXCLUDED("Leaves out"),
    }

    val sides: List<Pair<Side, List<CuratedFilterChip>>> = listOf(
        Side.INCLUDED to chips.filter { !it.isExcluded },
        Side.EXCLUDED to chips.filter { it.isExcluded },
    ).filter { it.second.isNotEmpty() }
}

private fun runtimeLabel(range: CuratedRuntimeRange): String = when {
    range.min != null && range.max != null -> "${range.min}\u2013${range.max} min"
    range.min != null -> "${range.min} min or longer"
    range.max != null -> "Up to ${range.max} min"
    else -> "Any length"
}
