package ai.zallavel.core.pipeline

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

// The pipeline's view of the app around it; the desktop answers each seam from its own graphs.

/** One household member as the member chips show them. */
data class HouseholdMemberRef(val userId: String, val chipLabel: String, val itemCount: Int)

/** Who this device is within its household, as the pipeline needs it. */
interface PipelineHousehold {
    /** Fires whenever the roster or the members' item counts change. */
    val changes: Flow<Unit>
    val userId: String
    val clientId: String
    fun isHouseholdOwner(): Boolean
    /** Every member's user id, this user's included; the ids the watchlist is read for. */
    val householdUserIds: Set<String>
    val householdMembers: List<HouseholdMemberRef>

    /** A real name for [userId], or null when none is known. */
    fun knownName(userId: String?): String?

    /** Whether anyone but this user is a member. */
    val hasOtherMembers: Boolean get() = householdMembers.any { it.userId != userId }
}

/** The watchlist's stored state and the *arr connections, as the desktop settings hold them. */
interface PipelineWatchlistSettings {
    var watchlistItems: List<WatchlistItem>
    val watchlistItemsFlow: StateFlow<List<WatchlistItem>>
    /** While true, changes to [watchlistItems] are not sent to the server. */
    var suppressCloudKitSync: Boolean

    fun isHubWorkPausedForDemo(): Boolean

    fun beginDemoWatchlistOverlay(ids: Iterable<UUID>)
    fun showDemoWatchlist(demoItems: List<WatchlistItem>)
    /** Ends the overlay and returns the real items it hid (null when none was open). */
    fun endDemoWatchlistOverlay(): List<WatchlistItem>?

    /** The connections in use (demo ones while demo mode is on). */
    val radarrConnection: RadarrConnection?
    val sonarrConnection: SonarrConnection?
    /** The user's own connections, never demo ones. */
    val realRadarrConnection: RadarrConnection?
    val realSonarrConnection: SonarrConnection?
    val mdblistConnection: MDBListConnection?

    /** Titles the user removed from a list sync: "tmdbId:mediaType" and "tvdb:id:mediaType". */
    var dismissedSyncItemKeys: Set<String>
    fun dismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?)
    fun undismissSyncItem(tmdbId: Int, mediaType: String, tvdbId: Int?)
    fun isSyncItemDismissed(tmdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedByTvdb(tvdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedForServerImport(tmdbId: Int, mediaType: String): Boolean
    fun isSyncItemDismissedByTvdbForServerImport(tvdbId: Int, mediaType: String): Boolean

    /** The list a title was added from, read once and forgotten. */
    fun consumeSourceAttribution(tmdbId: Int, mediaType: String): String?
}

data class CuratedListRef(val id: String, val name: String)

/** The user's curated lists, as Discover shows them. */
interface PipelineCuratedListStore {
    val changes: Flow<Unit>
    val pinnedLists: List<CuratedListRef>
    val lists: List<CuratedListRef>
    fun items(listID: String): List<TMDBSearchResult>
    fun hasItems(listID: String): Boolean
    fun itemsFailure(listID: String): String?
    suspend fun loadItems(listID: String)
    val loadFailure: String?
    val hasLoaded: Boolean
    val isDemo: Boolean
    suspend fun load()
}

/** The subtitle retries the polling loop sweeps on each pass. */
interface PipelineSubtitleRetryQueue {
    suspend fun run(settings: SettingsStore)
}

/** The pipeline's analytics events. */
interface PipelineAnalytics {
    suspend fun reportEpisodeRequest(season: Int, episode: Int)
}
