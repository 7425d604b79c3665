package ai.zallavel.core.lists

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.server.CuratedListServerClient
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBSearchResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The household's curated lists, kept on the app's server, and the titles each holds. A list's
 * titles are found through TMDB discover by its owner's app ([refresh]) and reported to the server,
 * which counts what joined and left and serves them to Radarr and Sonarr at the list's feed.
 *
 * In Demo Mode ([isDemo]) the store holds sample lists and changes none: their titles are read
 * from TMDB, nothing is written to the server.
 *
 * @param userId this user's id, read at each use; a list is theirs to change when they own it.
 * @param autoRequestBlocker why new titles can't be requested automatically, or null when they can.
 * @param scope runs the pin writes, which the caller doesn't wait for.
 */
class CuratedListStore(
    private val server: CuratedListServerClient,
    proxy: ProxyClient,
    private val userId: () -> String?,
    private val demoMode: () -> Boolean,
    private val autoRequestBlocker: () -> String?,
    private val scope: CoroutineScope,
) {
    constructor(services: ServerServices, settings: SettingsStore, scope: CoroutineScope) : this(
        services.curatedLists,
        services.proxy,
        { services.auth.session().userId },
        { settings.isDemoMode },
        { if (settings.hasValidKeys()) null else "Connect Radarr or Sonarr in Integrations to request titles automatically." },
        scope,
    )

    /** Everything the store holds; a new value on every change. */
    data class State(
        val lists: List<CuratedList> = emptyList(),
        val pinned: Set<String> = emptySet(),
        val hasLoaded: Boolean = false,
        val loadFailure: String? = null,
        val items: Map<String, List<TMDBSearchResult>> = emptyMap(),
        val itemsFailures: Map<String, String> = emptyMap(),
    )

    internal val tmdb = CuratedTMDB(proxy)

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    val lists: List<CuratedList> get() = state.value.lists
    val pinnedLists: List<CuratedList> get() = state.value.let { s -> s.lists.filter { it.id in s.pinned } }
    val hasLoaded: Boolean get() = state.value.hasLoaded

    /** Why the last load failed; null once one succeeds. */
    val loadFailure: String? get() = state.value.loadFailure

    val isDemo: Boolean get() = demoMode()

    /**
     * The surface a headless preview run opens, from `ORGO_LISTS_PREVIEW`: a list's name, `first`,
     * `delete`, an editor stage (see [CuratedEditorPreviewState]) or a `long-` page.
     */
    val previewPage: String? get() = System.getenv(PREVIEW_VARIABLE)?.takeIf { it.isNotBlank() }

    /** The preview page shows the long list, the first one. */
    val showsLongList: Boolean get() = previewPage?.startsWith("long-") == true

    /** Why the editor's "Request new titles" can't be turned on; null when it can. */
    val autoRequestUnavailableReason: String? get() = autoRequestBlocker()

    fun list(id: String): CuratedList? = lists.firstOrNull { it.id == id }

    /** Only a list's owner changes it, and no one changes the Demo Mode samples. */
    fun canEdit(list: CuratedList): Boolean = !isDemo && (list.ownerUserId == null || list.ownerUserId == userId())

    fun isPinned(id: String): Boolean = id in state.value.pinned

    /** Pins list [id] to Discover, or unpins it, at once; the server learns it after. A refused write puts the pin back. */
    fun setPinned(id: String, pinned: Boolean) {
        mutableState.update { it.copy(pinned = if (pinned) it.pinned + id else it.pinned - id) }
        if (isDemo) return
        scope.launch {
            try {
                val now = server.setPinned(id, pinned).toSet()
                mutableState.update { it.copy(pinned = now) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warning("[CuratedLists] Couldn't ${if (pinned) "pin" else "unpin"} a list: ${e.message}")
                mutableState.update { it.copy(pinned = if (pinned) it.pinned - id else it.pinned + id) }
            }
        }
    }

    /** Reads the household's lists; a failure is kept in [loadFailure] and the lists held stay. */
    suspend fun load() {
        if (isDemo) {
            mutableState.update { it.copy(lists = DEMO_LISTS, pinned = DEMO_LISTS.take(2).map { l -> l.id }.toSet(), hasLoaded = true, loadFailure = null) }
            return
        }
        try {
            val (records, pinned) = server.lists()
            mutableState.update { s ->
                val lists = records.map(CuratedList::of)
                s.copy(lists = lists, pinned = pinned.toSet(), hasLoaded = true, loadFailure = null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutableState.update { it.copy(hasLoaded = true, loadFailure = LoadFailureAdvice.message(e)) }
        }
    }

    /** Saves a new list and finds its titles at once. [requestsNewTitles] null leaves it off. */
    suspend fun create(name: String, filter: CuratedListFilter, requestsNewTitles: Boolean?): CuratedList {
        refuseInDemo()
        val created = CuratedList.of(server.create(name.trim(), filter.mediaType.rawValue, filter.toJson(), requestsNewTitles == true))
        mutableState.update { it.copy(lists = listOf(created) + it.lists) }
        return refresh(created)
    }

    /** Saves [list]'s name, filter and request flag over the stored list of its id. */
    suspend fun update(list: CuratedList): CuratedList {
        refuseInDemo()
        val saved = CuratedList.of(server.update(list.id, list.name.trim(), list.mediaType.rawValue, list.filter.toJson(), list.requestsNewTitles))
        replace(saved)
        return saved
    }

    /** Deletes [list] for good; throws when the server refuses. */
    suspend fun delete(list: CuratedList) {
        refuseInDemo()
        server.delete(list.id)
        mutableState.update { s ->
            s.copy(lists = s.lists.filter { it.id != list.id }, pinned = s.pinned - list.id, items = s.items - list.id, itemsFailures = s.itemsFailures - list.id)
        }
    }

    /**
     * Finds [list]'s titles now and reports them. When TMDB can't be asked the list comes back with
     * [CuratedList.refreshError] and keeps its titles; when the server can't be told, this throws.
     */
    suspend fun refresh(list: CuratedList): CuratedList {
        if (isDemo) {
            loadItems(list.id)
            return list
        }
        val found = try {
            tmdb.discover(list.filter, list.filter.maxItems).first
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val failed = CuratedList.of(server.saveItems(list.id, null, LoadFailureAdvice.message(e)))
            replace(failed)
            return failed
        }
        val refreshed = CuratedList.of(server.saveItems(list.id, found, null))
        replace(refreshed)
        mutableState.update { s -> s.copy(items = s.items + (list.id to found.map(CuratedTMDB::result)), itemsFailures = s.itemsFailures - list.id) }
        return refreshed
    }

    /** Reads list [id]'s titles; a failure is kept in [itemsFailure]. */
    suspend fun loadItems(id: String) {
        try {
            val items = if (isDemo) {
                val list = list(id) ?: return
                tmdb.discover(list.filter, list.filter.maxItems).first
            } else {
                server.items(id)
            }
            mutableState.update { s -> s.copy(items = s.items + (id to items.map(CuratedTMDB::result)), itemsFailures = s.itemsFailures - id) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutableState.update { s -> s.copy(itemsFailures = s.itemsFailures + (id to LoadFailureAdvice.message(e))) }
        }
    }

    suspend fun retryItems(list: CuratedList) = loadItems(list.id)

    /** List [id]'s titles as last read; empty until they are. */
    fun items(id: String): List<TMDBSearchResult> = state.value.items[id].orEmpty()

    /** Whether list [id]'s titles have been read. */
    fun hasItems(id: String): Boolean = id in state.value.items

    fun itemsFailure(id: String): String? = state.value.itemsFailures[id]

    /** The first [limit] titles [filter] finds and how many it finds in all. */
    internal suspend fun discover(filter: CuratedListFilter, limit: Int): Pair<List<TMDBSearchResult>, Int> =
        tmdb.discover(filter, limit).let { (found, total) -> found.map(CuratedTMDB::result) to total }

    private fun replace(list: CuratedList) =
        mutableState.update { s -> s.copy(lists = s.lists.map { if (it.id == list.id) list else it }) }

    private fun refuseInDemo() {
        if (isDemo) throw IllegalStateException("Demo lists are samples. Turn off Demo Mode in Preferences to manage yours.")
    }

    private companion object {
        const val PREVIEW_VARIABLE = "ORGO_LISTS_PREVIEW"

        /** The Demo Mode samples. */
        val DEMO_LISTS = listOf(
            CuratedList("demo-acclaimed", "Acclaimed Movies", CuratedListFilter(minRating = 7.5, minVotes = 1000, sort = CuratedSort.RATING)),
            CuratedList("demo-streaming", "New on Streaming", CuratedListFilter(providers = setOf(8, 337), releasedWithinDays = 90)),
            CuratedList("demo-shows", "Fresh Shows", CuratedListFilter(CuratedMediaType.SHOW, releasedWithinDays = 365)),
        )
    }
}
