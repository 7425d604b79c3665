package ai.zallavel.core.arr

/** How far down the seeder count the availability fallback may walk when nothing was grabbed. */
object SeederPolicy {

    /**
     * The seeder counts tried in turn: [tiers] at or above [minimum], each once, largest first.
     * Empty when no tier reaches the minimum.
     */
    fun tiers(tiers: List<Int>, minimum: Int): List<Int> = tiers.filter { it >= minimum }.distinct().sortedDescending()
}
