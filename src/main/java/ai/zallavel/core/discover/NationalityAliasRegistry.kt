package ai.zallavel.core.discover

/** A nationality (a country's or language's titles) a search names. [icon] is an SF-symbol name. */
data class NationalitySearchMatch(val displayName: String, val icon: String)

/** Search words that name a nationality ("k-drama", "bollywood", "french"). */
object NationalityAliasRegistry {
    private val nationalities = listOf(
        "Korean" to listOf("korean", "korea", "k-drama", "kdrama", "k drama"),
        "Japanese" to listOf("japanese", "japan", "anime", "j-drama"),
        "Chinese" to listOf("chinese", "china", "c-drama", "cdrama"),
        "Indian" to listOf("indian", "india", "bollywood", "tollywood", "hindi"),
        "French" to listOf("french", "france"),
        "Spanish" to listOf("spanish", "spain"),
        "Mexican" to listOf("mexican", "mexico"),
        "German" to listOf("german", "germany"),
        "Italian" to listOf("italian", "italy"),
        "British" to listOf("british", "uk", "english"),
        "Turkish" to listOf("turkish", "turkey", "dizi"),
        "Scandinavian" to listOf("scandinavian", "nordic", "nordic noir", "swedish", "danish", "norwegian"),
        "Brazilian" to listOf("brazilian", "brazil"),
        "Thai" to listOf("thai", "thailand"),
    ).map { (name, aliases) -> NationalitySearchMatch(name, "flag.fill") to aliases }

    /** The nationality [query] names, if it names one. */
    fun match(query: String): NationalitySearchMatch? {
        val key = aliasKey(query)
        return nationalities.firstOrNull { (_, aliases) -> key in aliases }?.first
    }
}
