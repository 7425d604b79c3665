/*
 * Renders DiscoverToolbar with no window in an ImageComposeScene, finds clickable nodes in the
 * merged semantics tree by their text, and runs their click actions as a user would. After Filter
 * and then Movies are picked, the media type left in DiscoverState must make discoverSearchResults
 * keep only the movie.
 */
package ai.zallavel.desktop.discover

import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.theme.MacTheme
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

class DiscoverToolbarTest {
    @Test
    fun `picking Movies in the toolbar's filter leaves only the movies among the results`() {
        val results = listOf(
            TMDBSearchResult(438631, "Dune", "2021"),
            TMDBSearchResult(1399, "Game of Thrones", "2011", mediaType = TMDBMediaKind.SERIES),
        )
        val state = DiscoverState()
        val scene = ImageComposeScene(1000, 600, content = {
            MacTheme { DiscoverToolbar(state, results, 0.dp, 0.dp) {} }
        })
        var nanos = 0L
        fun click(label: String) {
            // Five frames 100 ms apart give nodes added by the previous click, such as menu items,
            // time to appear before the search; first throws if no clickable node carries the
            // label.
            repeat(5) { scene.render(nanos); nanos += 100_000_000L }
            val node = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }.first { node ->
                node.config.getOrNull(SemanticsActions.OnClick) != null &&
                    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
            }
            node.config[SemanticsActions.OnClick].action!!.invoke()
        }
        try {
            click("Filter")
            click("Movies")
            scene.render(nanos)
            assertEquals(listOf("Dune"), discoverSearchResults(results, state.selectedMediaType, state.selectedRegion).map { it.title })
        } finally {
            // The scene is closed in finally, so it is released even when a lookup or an assertion
            // throws.
            scene.close()
        }
    }
}
