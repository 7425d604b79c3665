package ai.zallavel.desktop.pipeline

import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.components.PosterStatusBadge
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Badge content for poster cards: resolves each result to its [PipelineShell]
 * request and draws a [PosterStatusBadge] for it, or nothing when there is none.
 */
val PipelineShellBadgeContent: @Composable (TMDBSearchResult) -> Unit = { result ->
    PipelineShell.requestFor(result)?.let { item ->
        PosterStatusBadge(item, modifier = Modifier.padding(MacTokens.Spacing.sm))
    }
}
