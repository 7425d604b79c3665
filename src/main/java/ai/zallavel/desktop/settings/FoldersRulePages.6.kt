package ai.zallavel.desktop.settings

import ai.zallavel.core.tmdb.TMDBGenre
import ai.zallavel.core.tmdb.TMDBGenreStore
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SolidButton
import ai.zallavel.desktop.components.SolidButtonSize
import ai.zallavel.desktop.hub.SmallSpinner
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import ai.zallavel.desktop.theme.NamingFoldersTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Genre section body: a heading, then an error state, a loading state, or the grid of genre tags.
@Composable
private fun ColumnScope.GenreRuleContent(
    genres: List<TMDBGenre>,
    failure: String?,
    colors: MacPalette,
    scope: CoroutineScope,
    genreStore: TMDBGenreStore,
    ruleState: MutableState<GenreSortRule>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md)) {
        PaneCardHeading("Genres", FoldersGlyphs.theatermasks)
        // The error appears only when nothing has loaded yet; if genres exist, a failure is
        // ignored here and the grid still shows the list already loaded.
        if (genres.isEmpty() && failure != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                MacGlyph(
                    MacGlyphs.exclamationTriangleFill,
                    size = MacTokens.IconSize.base,
                    color = colors.iconError,
                )
                // The message column takes the leftover width, so a long failure text wraps and
                // Retry stays at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
                ) {
                    Text(
                        "Couldn't load genres",
                        color = colors.primaryText,
                        style = MacType.bodySemibold,
                    )
                    Text(
                        failure,
                        color = colors.secondaryText,
                        style = MacType.callout,
                    )
                }
                // Remembered per scope and store so recompositions keep the same callback; each
                // click launches a new retry in the given scope.
                SolidButton(
                    title = "Retry",
                    onClick = remember(scope, genreStore) { { scope.launch { retryGenreLoad(genreStore) } } },
                    size = SolidButtonSize.Compact,
                )
            }
        } else if (genres.isEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = NamingFoldersTokens.loadingMinHeight),
                horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SmallSpinner(colors.secondaryText)
                Text("Loading genres", color = colors.secondaryText, style = MacType.body)
            }
        } else {
            // Four genres per row; short rows are padded with spacers so every tag keeps the same width.
            Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
                genres.chunked(4).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { genre ->
                            val lower = genre.name.lowercase()
                            // Selection is matched on the lowercased name, so the rule's genre set
                            // must hold lowercase names, and names differing only in case share
                            // one selection.
                            GenreTag(
                                name = genre.name,
                                isSelected = genreRuleOf(ruleState).genres.contains(lower),
                                onClick = remember(lower) { { toggleGenreRule(lower, ruleState) } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // With 10 genres the rows hold 4, 4 and 2, so the last row gets 2 spacers.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
