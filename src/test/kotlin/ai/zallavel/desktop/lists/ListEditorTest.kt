/*
 * Exercises the curated list editor against the StandIn server, once through ListEditorHolder and
 * the settings pane navigator and once as a rendered Compose page. The first test checks that
 * name, filter and stepper edits make the editor savable, that the leave guard holds a pop, and
 * that saving swaps the editor page for the saved list's page. The second renders the page
 * off-screen, types a name and clicks Save List through semantics actions. It then waits for the
 * demo refusal text to show.
 */
package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedFilterKind
import ai.zallavel.core.lists.CuratedListStore
import ai.zallavel.core.lists.CuratedLookup
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.server.CuratedListServerClient
import ai.zallavel.desktop.shell.SettingsPage
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.MacTheme
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ListEditorTest {

    @Test
    fun aTypedNameAndAnAddedFilterReachTheEditorsStateEnableSaveAndTheSavedListOpensOnItsPage() = runBlocking {
        val install = StandIn.install()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val proxy = ProxyClient(install.http, install.transport, "", "PC")
        // The fourth lambda is the only argument that differs from the second test. There it
        // returns true, and the test's name ties that to a save refused in demo mode.
        val store = CuratedListStore(
            CuratedListServerClient(install.transport) { install.auth.householdUserIds() },
            proxy, { install.identity.currentUserId }, { false }, { null }, scope,
        )
        store.load()
        val navigator = SettingsPaneNavigator(mutableStateListOf())
        val holder = ListEditorHolder(ListsDeps(store, CuratedLookup(proxy), scope), null, navigator, null)
        // The guard reads dirtiness through a lambda, so each later edit is seen without wiring it
        // again.
        holder.guard.isDirty = { holder.editor.isDirty }
        navigator.push(SettingsPage(title = "New List", leaveGuard = holder.guard) {})
        val editor = holder.editor
        assertFalse(editor.canSave)

        // What the name field, the Add Filter menu and the Votes stepper hand the editor.
        editor.setName("Well Voted")
        editor.add(CuratedFilterKind.VOTES)
        editor.update { it.copy(minVotes = 500) }

        assertEquals("Well Voted", editor.state.value.name)
        assertEquals(listOf(CuratedFilterKind.VOTES), editor.shownKinds)
        assertEquals(listOf("500+ votes"), editor.chipsFor(CuratedFilterKind.VOTES).map { it.label })
        assertTrue(editor.canSave)
        // Leaving now is held for the page to ask.
        navigator.attemptPop()
        assertEquals(1, navigator.depth)
        holder.guard.pending = null

        // Saving a new list leaves the editor for the saved list's page.
        holder.save()
        // Save finishes on the background scope, so the test checks the top page's title every 20
        // ms for up to 10 s. Depth still being 1 shows the editor page was replaced, not pushed
        // over.
        withTimeout(10_000) { while (navigator.top?.title != "Well Voted") delay(20) }
        assertEquals(1, navigator.depth)
    }

    @Test
    fun aSaveDemoModeRefusesIsStatedOnTheEditorPage() {
        val install = StandIn.install()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val proxy = ProxyClient(install.http, install.transport, "", "PC")
        val store = CuratedListStore(
            CuratedListServerClient(install.transport) { install.auth.householdUserIds() },
            proxy, { install.identity.currentUserId }, { true }, { null }, scope,
        )
        val page = ListPages.newList(ListsDeps(store, CuratedLookup(proxy), scope), SettingsPaneNavigator(mutableStateListOf()))
        // An off-screen 1000 by 900 scene that hosts the page inside the app theme.
        val scene = ImageComposeScene(1000, 900, content = { MacTheme { page.content() } })
        var nanos = 0L
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
        fun texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // Each call draws five frames 100 ms apart in scene time, so recomposition and effects get
        // frames to run between steps.
        fun render() = repeat(5) { scene.render(nanos); nanos += 100_000_000L }
        try {
            render()
            // The first node with a SetText action is taken as the name field, and the text is
            // typed by calling that action directly.
            nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
                .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Weekend Picks"))
            render()
            nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && "Save List" in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            val deadline = System.currentTimeMillis() + 10_000
            // Keeps rendering for up to 10 s of wall time until the demo notice appears. The
            // asserts below then report whether it and the error line came.
            while (texts().none { it.startsWith("Demo lists are samples") } && System.currentTimeMillis() < deadline) render()
            assertTrue("Couldn't save the list" in texts())
            assertTrue(texts().any { it.startsWith("Demo lists are samples") })
        } finally {
            // Closing in finally frees the scene even when an assertion fails.
            scene.close()
        }
    }
}
