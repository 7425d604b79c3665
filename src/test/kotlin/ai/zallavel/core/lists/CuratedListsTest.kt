/*
 * Exercises curated lists against StandIn.install. A CuratedListEditor saves through a
 * CuratedListStore, fresh stores load the list back from the server, and edits report how many
 * titles joined or left. Saves finish through a callback and previews through the editor's state
 * flow, so the tests wait on a CompletableDeferred or on that state, always under a timeout. All
 * stores and editors share one scope on the default dispatcher under a SupervisorJob, so one
 * failed coroutine does not cancel the others.
 */
package ai.zallavel.core.lists

import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.server.CuratedListServerClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class CuratedListsTest {

    private val install = StandIn.install()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val proxy = ProxyClient(install.http, install.transport, "", "PC")

    /**
     * Each call builds a new store over the same install, so a second store sees only what reached
     * the server.
     */
    private fun store() = CuratedListStore(
        CuratedListServerClient(install.transport) { install.auth.householdUserIds() },
        proxy,
        { install.identity.currentUserId },
        { false },
        { null },
        scope,
    )

    private fun editor(list: CuratedList?, store: CuratedListStore) = CuratedListEditor(list, CuratedMediaType.MOVIE, store, CuratedLookup(proxy), scope)

    /**
     * save reports its result through a callback; this turns it into a suspending call that fails
     * after ten seconds.
     */
    private suspend fun CuratedListEditor.saved(): CuratedList {
        val done = CompletableDeferred<CuratedList>()
        save { done.complete(it) }
        return withTimeout(10_000) { done.await() }
    }

    @Test
    fun aListMadeInTheEditorComesBackFromTheServerWithItsTitlesAndAnEditCountsWhatLeft() = runBlocking {
        val store = store()
        store.load()
        val editor = editor(null, store)
        // The name is given with spaces around it and is read back trimmed.
        editor.setName(" Science Fiction ")
        editor.update { it.copy(genres = setOf(878)) }
        editor.pinToDiscover = true
        val created = editor.saved()
        // lastAdded counts the titles the new list picked up, two for genre 878.
        assertEquals(2, created.lastAdded)
        assertEquals(listOf("Dune", "Quiet Orbit"), store.items(created.id).map { it.title })
        // The pin reaches the server after the save.
        withTimeout(5_000) { while (store.isPinned(created.id) && !store().also { it.load() }.isPinned(created.id)) delay(20) }

        val again = store()
        again.load()
        val read = again.list(created.id)!!
        assertEquals("Science Fiction", read.name)
        assertEquals(setOf(878), read.filter.genres)
        assertTrue(again.isPinned(read.id))
        // Names clash regardless of case, and the error quotes the existing name.
        assertEquals("You already have a list named \u201cScience Fiction\u201d.", editor(null, again).apply { setName("science fiction") }.error(CuratedEditorTarget.Name))

        val edit = editor(read, again)
        // A runtime cap of 140 drops one title, so the refreshed list reports 0 added and 1
        // removed.
        edit.update { it.copy(range = CuratedRuntimeRange(null, 140)) }
        val shorter = again.refresh(edit.saved())
        assertEquals(0 to 1, shorter.lastAdded to shorter.lastRemoved)
        // loadItems runs before the read so the items reflect the edit.
        again.loadItems(read.id)
        assertEquals(listOf("Quiet Orbit"), again.items(read.id).map { it.title })
    }

    @Test
    fun anAllTitlesPreviewMergesMoviesAndShowsInItsOrder() = runBlocking {
        val editor = editor(null, store())
        editor.setMediaType(CuratedMediaType.ALL)
        // Choosing title sort sets the order to ascending, as the check below confirms.
        editor.update { it.copy(genres = setOf(9648)).sortOptionSelected(CuratedSort.TITLE) }
        editor.schedulePreview(immediate = true)
        // Waits until loading has stopped and the preview matches the current filter, so stale
        // results are not read.
        withTimeout(10_000) { editor.state.first { !it.isPreviewLoading && editor.previewIsCurrent } }
        assertEquals(CuratedSortOrder.ASC, editor.filter.order)
        // Movies and shows are merged into one list ordered by title.
        assertEquals(listOf("Night Shift at Halcyon", "The Lantern Keepers"), editor.previewResults.map { it.title })
        assertEquals("2 titles match", editor.previewHeadline)
    }

    @Test
    fun aNewListsTypeDropsWhatItCantUseAndTheSizeLadderStopsAtItsEnds() = runBlocking {
        val editor = editor(null, store())
        // Switching to ALL clears the certifications and turns the revenue sort back to
        // popularity, since ALL cannot use them. minVotes is kept.
        editor.update { it.copy(certifications = setOf("PG-13"), minVotes = 100).sortOptionSelected(CuratedSort.REVENUE) }
        editor.setMediaType(CuratedMediaType.ALL)
        assertEquals(emptySet(), editor.filter.certifications)
        assertEquals(100, editor.filter.minVotes)
        assertEquals(CuratedSort.POPULARITY, editor.filter.sort)
        assertNull(editor.error(CuratedEditorTarget.Sort))

        // Between rungs, 45 steps down to 40 and up to 50.
        assertEquals(40 to 50, CuratedLadder.previous(45, CuratedLadder.maxItems) to CuratedLadder.next(45, CuratedLadder.maxItems))
        // At the ends, 10 has no lower rung and 200 no higher one.
        assertNull(CuratedLadder.previous(10, CuratedLadder.maxItems))
        assertNull(CuratedLadder.next(200, CuratedLadder.maxItems))
    }
}
