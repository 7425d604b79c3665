package ai.zallavel.core.notifications

/** One "Today's highlight" notification. */
data class DailyHighlight(val id: String, val title: String, val body: String)

/**
 * Picks the daily highlight. A source records what it hands out (in its
 * [DailyHighlightShownStore]) so a title is not highlighted twice.
 */
interface DailyHighlightSource {

    /** Whether the media server the highlight comes from is connected. */
    val isPlexConnected: Boolean

    /** Today's highlight, or null when there is nothing worth showing. */
    suspend fun nextHighlight(): DailyHighlight?
}
