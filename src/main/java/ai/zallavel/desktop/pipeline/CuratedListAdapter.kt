package ai.zallavel.desktop.pipeline

import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.pipeline.CuratedListRef
import ai.zallavel.core.pipeline.PipelineCuratedListStore
import ai.zallavel.core.tmdb.TMDBSearchResult

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Adapts a [CuratedListStore] to the pipeline's [PipelineCuratedListStore]. */
internal class CuratedListAdapter(
    private val store: CuratedListStore,
) : PipelineCuratedListStore {
    /**
     * Each store state emission becomes a bare Unit signal, so collectors learn only that
     * something changed and must re-read the properties below.
     */
    override val changes: Flow<Unit> = store.state.map { }

    /**
     * Rebuilt from the store on every read, so each access reflects current store contents rather
     * than a cached snapshot.
     */
    override val pinnedLists: List<CuratedListRef>
        get() = store.pinnedLists.map { CuratedListRef(it.id, it.name) }

    override val lists: List<CuratedListRef>
        get() = store.lists.map { CuratedListRef(it.id, it.name) }

    override fun items(listID: String): List<TMDBSearchResult> = store.items(listID)

    override fun hasItems(listID: String): Boolean = store.hasItems(listID)

    override fun itemsFailure(listID: String): String? = store.itemsFailure(listID)

    override suspend fun loadItems(listID: String) {
        store.loadItems(listID)
    }

    override val loadFailure: String?
        get() = store.loadFailure

    override val hasLoaded: Boolean
        get() = store.hasLoaded

    override val isDemo: Boolean
        get() = store.isDemo

    override suspend fun load() {
        store.load()
    }
}
