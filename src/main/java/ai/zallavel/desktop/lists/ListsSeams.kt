package ai.zallavel.desktop.lists

import ai.zallavel.core.tmdb.TMDBSearchResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Desktop process-wide hand-offs for the Lists surface.
 *
 * • [openNewList] — whether the "New list" sheet is open, held as snapshot state.
 *
 * • [isRequested] / [statusBadge] / [openTitle] — hooks the host fills so the screen can mark
 *   requested titles, render a status badge, and open a title's detail.
 */
object ListsSeams {
    /** Desktop "New list" sheet state. */
    var openNewList by mutableStateOf(false)

    /** Is this candidate already requested? By default nothing is. */
    var isRequested: (TMDBSearchResult) -> Boolean = { false }

    /** The status-badge slot. Null renders no badge. */
    var statusBadge: (@Composable (TMDBSearchResult) -> Unit)? = null

    /** Opens a title's detail; a no-op by default. */
    var openTitle: (TMDBSearchResult) -> Unit = {}
}
