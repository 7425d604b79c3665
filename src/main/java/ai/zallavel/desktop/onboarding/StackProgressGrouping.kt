package ai.zallavel.desktop.onboarding

/**
 * Groups a sequence of string ids by the ids themselves, e.g. to count
 * how often each id occurs with `eachCount()`.
 */
class StackProgressGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Each id is its own key, so equal strings share one group.
     */
    override fun keyOf(element: String): String = element
}
