/*
 * Builds a RenamerCoordinator with offline settings, in-memory stores and a pasteboard and file
 * viewer that do nothing, then calls select with Shift and command flags and checks the selected
 * row indices. The click sequence shows a plain click setting the anchor, Shift extending a range
 * from it, the command flag toggling one row and moving the anchor, and a filter leaving hidden
 * rows out of a range.
 */
package ai.zallavel.desktop.hub

import ai.zallavel.core.net.MemoryStore
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.ProxyClient
import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.StandIn
import ai.zallavel.core.net.offlineSettings
import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.rename.AppRenamerEngine
import ai.zallavel.core.rename.FileRevealer
import ai.zallavel.core.rename.Mp4AssetProbe
import ai.zallavel.core.rename.RenamePasteboard
import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.core.rename.StatisticsStore
import ai.zallavel.core.tmdb.TMDBClient
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** The hub list's row clicks: Shift extends from the anchor, Ctrl (or Meta) toggles one row. */
class RowSelectionTest {
    private val http = OrgoHttp("http://127.0.0.1:9")
    private val auth = AuthRepository(http, InstallIdentity(MemoryStore()), TokenStore(MemoryStore(), StandIn.PlainSealer), "", AccountStore(MemoryStore(), StandIn.PlainSealer), "test")
    private val settings = offlineSettings()
    /**
     * Dispatchers.Unconfined starts any work the coordinator launches on the calling thread.
     */
    private val coordinator = RenamerCoordinator(
        AppRenamerEngine(TMDBClient(ProxyClient(http, ServerTransport(http, auth), "", "PC")), null, settings, Mp4AssetProbe()),
        settings, StatisticsStore(MemoryStore()), CoroutineScope(Dispatchers.Unconfined),
        object : RenamePasteboard { override fun setString(string: String) {} },
        object : FileRevealer { override fun activateFileViewerSelecting(files: List<File>) {} },
    )

    @Test
    fun shiftClickSelectsTheRangeFromTheAnchorAndCtrlClickTogglesOneRow() {
        // A plain click on row 1 sets the anchor, so the Shift-click on 4 selects 1 through 4.
        select(coordinator, 1, shift = false, command = false)
        select(coordinator, 4, shift = true, command = false)
        assertEquals(setOf(1, 2, 3, 4), coordinator.selectedIndices.value)
        // A command click on row 2, which is selected, removes it, leaving 1, 3 and 4.
        select(coordinator, 2, shift = false, command = true)
        assertEquals(setOf(1, 3, 4), coordinator.selectedIndices.value)
        // The toggled row is the new anchor.
        select(coordinator, 0, shift = true, command = false)
        // From the anchor at 2 the range reaches 0 and replaces the earlier selection, so 3 and 4
        // drop out.
        assertEquals(setOf(0, 1, 2), coordinator.selectedIndices.value)
        // A range leaves out the rows a filter hides.
        select(coordinator, 4, shift = true, command = false) { it != 3 }
        // The anchor is still 2, so the range runs 2 to 4; row 3 fails the filter and is skipped,
        // giving 2 and 4.
        assertEquals(setOf(2, 4), coordinator.selectedIndices.value)
    }
}
