package ai.zallavel.core.household

/**
 * Content ratings as the highest age they allow. Values go to the server as a member's or the
 * household's maximum age; 99 allows everything.
 */
object AgeRatings {
    /** The choices for the household default. */
    val tiers: List<Pair<Int, String>> = listOf(
        0 to "G",
        10 to "PG",
        13 to "PG-13",
        17 to "R",
        99 to "Any rating",
    )

    /** The choices for one member; -1 leaves them on the household default. */
    val memberOptions: List<Pair<Int, String>> = listOf(-1 to "Household default") + tiers
}

/** A member's own daily request limit; -1 stands for no limit. */
object RequestLimits {
    private val standard = listOf(1, 3, 5, 10, 20)

    /**
     * "Unlimited" and the standard limits, plus [current] in its place when it is a limit the
     * list lacks, so a value set elsewhere still shows as selected.
     */
    fun options(current: Int?): List<Pair<Int, String>> {
        val values = (standard + listOfNotNull(current?.takeIf { it > 0 })).distinct().sorted()
        return listOf(-1 to "Unlimited") + values.map { it to "$it a day" }
    }
}
