package ai.zallavel.desktop.detail.components

import ai.zallavel.core.tmdb.PersonCombinedCredits

/**
 * Orders credits by release date, falling back to first air date, newest first.
 */
internal class ReleaseDateDescendingComparator : Comparator<PersonCombinedCredits.CombinedCreditEntry> {
    override fun compare(
        a: PersonCombinedCredits.CombinedCreditEntry,
        b: PersonCombinedCredits.CombinedCreditEntry,
    ): Int {
        val aDate = a.releaseDate ?: a.firstAirDate ?: ""
        val bDate = b.releaseDate ?: b.firstAirDate ?: ""
        // Swapped operands give newest first; with plain string order, entries lacking both dates
        // sort last.
        return bDate.compareTo(aDate)
    }
}
