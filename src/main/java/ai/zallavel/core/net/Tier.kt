package ai.zallavel.core.net

/**
 * The plans, lowest first: declaration order is the rank. [wire] is the server's name for the tier.
 */
enum class Tier(val wire: String, val shortName: String) {
    Free("free", "Free"),
    Personal("personal", "Personal"),
    Household("household", "Household"),
    ;

    /** The plan named in a sentence: "You're on the Household plan." */
    val planPhrase: String get() = "$shortName plan"

    companion object {
        /** The tier the server named (case ignored); an unknown or missing name reads as [Free]. */
        fun fromWire(name: String?): Tier = entries.firstOrNull { it.wire.equals(name, ignoreCase = true) } ?: Free
    }
}
