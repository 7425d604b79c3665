package ai.zallavel.desktop.discover

import ai.zallavel.core.discover.GenreSearchMatch
import ai.zallavel.core.discover.NationalitySearchMatch
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Shows the genre and nationality browse cards laid out in a column.
@Composable
internal fun GenreNationalityCards(
    genre: GenreSearchMatch?,
    nationality: NationalitySearchMatch?,
    pageInset: Dp,
    pageTrailingInset: Dp,
) {
    // spacedBy puts the gap only between cards, so a lone card gets no extra space.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = pageInset, end = pageTrailingInset),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md),
    ) {
        // A null match draws no card, so with both null the column is empty.
        genre?.let {
            // The subtitle lowercases the name, so "Action" reads "Discover action movies & TV
            // shows".
            BrowseCard(
                icon = it.icon,
                title = "Browse ${it.displayName}",
                subtitle = "Discover ${it.displayName.lowercase()} movies & TV shows",
            )
        }
        nationality?.let {
            BrowseCard(
                icon = it.icon,
                title = "Browse ${it.displayName}",
                subtitle = "Discover ${it.displayName.lowercase()} movies & TV shows",
            )
        }
    }
}
