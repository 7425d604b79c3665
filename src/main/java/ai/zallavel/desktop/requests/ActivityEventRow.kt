package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.ActivityProblemLine
import ai.zallavel.core.pipeline.EventType
import ai.zallavel.core.pipeline.PipelineEvent
import ai.zallavel.core.pipeline.WatchlistItem
import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.isStillSearching
import ai.zallavel.core.pipeline.short_
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.tmdb.EpisodeLabel
import ai.zallavel.desktop.pipeline.PipelineUi

class ActivityEventRow(
    val event: PipelineEvent,
    val item: WatchlistItem?,
) {
    /** The display title, "Title (Year)" for movies. */
    val title: String
        get() {
            val it = item ?: return "Unknown Item"
            val clean = it.cleanTitleForDisplay
            val year = it.year
            // For example, movie "Heat" from 1995 gives "Heat (1995)"; shows and yearless movies
            // get the bare title.
            return if (it.mediaType == MediaType.movie && year != null) "$clean ($year)" else clean
        }

    /**
     * Who added this request: the household member's known name, or null for the
     * household's own user.
     */
    val memberName: String?
        get() {
            val household = PipelineUi.household
            // The event's adder takes precedence over the item's; with neither known, no name is
            // shown.
            val owner = event.addedByUserId ?: item?.addedByUserId ?: return null
            if (owner == household.userId) return null
            return household.knownName(owner)
        }

    /** The episode label on per-episode rows. */
    val episodeSubtitle: String?
        get() {
            val tag = event.episodeTag
            if (tag.isNullOrEmpty()) return null
            return EpisodeLabel.line(tag, event.episodeTitle)
        }

    /** A genuine dead end (already-queued news stays out of the error treatments). */
    val isError: Boolean
        get() = event.type == EventType.error && !isAlreadyQueued

    private val isAlreadyQueued: Boolean
        get() {
            // Only error events can count as already queued.
            if (event.type != EventType.error) return false
            val msg = event.message ?: return false
            return ActivityProblemLine.isAlreadyQueued(msg)
        }

    /** Short problem text from the event's own message, for genuine errors. */
    val problem: String?
        get() {
            if (!isError) return null
            val raw = event.message ?: return null
            if (raw.isEmpty()) return null
            return ActivityProblemLine.short_(raw)
        }

    /** The problem icon name. */
    val problemGlyph: String
        get() {
            // An empty name means no icon when there is no problem.
            val p = problem ?: return ""
            // Still-searching problems get the circling-arrows glyph instead of the warning
            // triangle.
            return if (ActivityProblemLine.isStillSearching(p)) "arrow.triangle.2.circlepath"
            else "exclamationmark.triangle.fill"
        }

    /** The row's status: the event's own, or the item's when it is further along;
     *  items downloaded in Plex count as organized. */
    val status: WatchlistStatus?
        get() {
            // An already-queued error with no new status shows as requested; any other event
            // without a new status leaves the row with no status.
            val eventStatus = event.newStatus
                ?: if (isAlreadyQueued) WatchlistStatus.requested else null
                ?: return null
            // Per-episode rows keep the event's own status.
            if (!event.episodeTag.isNullOrEmpty()) return eventStatus
            val it = item
            // A Plex download overrides both the event's and the item's status.
            if (it != null && it.isDownloadedInPlex) return WatchlistStatus.organized
            val itemStatus = it?.status
            // The item's status wins only when strictly further along by pipelineOrdinal; on a tie
            // the event's own status stays.
            return if (itemStatus != null && itemStatus.pipelineOrdinal > eventStatus.pipelineOrdinal)
                itemStatus
            else
                eventStatus
        }
}
