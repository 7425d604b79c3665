package ai.zallavel.desktop.detail

import ai.zallavel.core.pipeline.WatchlistStatus
import ai.zallavel.core.pipeline.watchlist.addToWatchlist
import ai.zallavel.core.pipeline.watchlist.hasAnyServerEnabled
import ai.zallavel.core.pipeline.watchlist.removeFromWatchlist
import ai.zallavel.core.rename.sharesTMDBNumbering
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.components.PlexWatchNowButton
import ai.zallavel.desktop.discover.DiscoverBadgeHelper
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.pipeline.watchlistItems
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

import kotlinx.coroutines.launch

private val DC = DetailTokens.Colors
private val DT = DetailTokens.Type

/**
 * Watchlist actions for one collection part, with its state taken from
 * [DiscoverBadgeHelper.statusForBadge] for the part's own catalog result.
 */
@Composable
fun CollectionPartActionsView(partResult: TMDBSearchResult, modifier: Modifier = Modifier) {
    val settings = PipelineUi.settings
    val svc = PipelineUi.watchlistService
    val watchlistItems by svc.itemsFlow.collectAsState()
    // Read so that watchlist changes recompose this view.
    watchlistItems
    val scope = rememberDetailPageStore().scope

    // Exact media-type match, unlike the unmatchable lookup below, which accepts any type sharing
    // the part's TMDB numbering.
    val existing = settings.watchlistItems.firstOrNull {
        it.tmdbId == partResult.id && it.mediaType == partResult.getWatchlistMediaType()
    }
    // Unmatchable rows match any media type that shares the part's TMDB numbering.
    val unmatchable = settings.watchlistItems.firstOrNull {
        it.tmdbId == partResult.id &&
            sharesTMDBNumbering(it.mediaType, partResult.getWatchlistMediaType()) &&
            it.status == WatchlistStatus.unmatchable
    }
    val plex = PlexLibraryState(
        tmdbId = partResult.id,
        isMovie = partResult.kind == TMDBMediaKind.MOVIE,
        settings = settings,
    )
    // The part's state is derived from three inputs: the Plex library flag, the exact-type row and
    // the unmatchable row, each of which may be absent.
    val partState = DiscoverBadgeHelper.statusForBadge(plex.isInLibrary, existing, unmatchable)

    val caption: TextStyle = DT.systemCaption().copy(color = DC.systemSecondary)
    val centredCaption: TextStyle = caption.copy(textAlign = TextAlign.Center)
    // Groups a note with its action.
    val stack: @Composable (@Composable () -> Unit) -> Unit = { content ->
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            content()
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
        // Branch order matters: the unmatchable checks come before `existing != null`, so a stored
        // row that is unmatchable shows Remove rather than Added.
        when {
            partState == WatchlistStatus.unavailable -> {
                stack {
                    BasicText(plex.noLongerInLibraryNote, style = centredCaption)
                }
            }
            // An organized state without the title in the Plex library falls through to the Added
            // or Add branches.
            partState == WatchlistStatus.organized && plex.isInLibrary -> {
                stack {
                    PlexWatchNowButton(plexState = plex, title = partResult.title)
                    BasicText(plex.alreadyInLibraryNote, style = caption)
                }
            }
            partState == WatchlistStatus.unmatchable && existing != null -> {
                stack {
                    BasicText("This title could not be matched in Sonarr/Radarr.", style = centredCaption)
                    DetailActionButton(
                        "trash", "Remove", style = DetailActionButtonStyle.destructive,
                        modifier = Modifier.plainButton("Remove") {
                            scope.launch { svc.removeFromWatchlist(existing, alsoRemoveOnServer = true) }
                        },
                    )
                }
            }
            // Here the unmatchable state has no exact-type row, so there is nothing to remove; the
            // Add button is only faded and has no click handler.
            partState == WatchlistStatus.unmatchable -> {
                stack {
                    BasicText("This title could not be matched in Sonarr/Radarr.", style = centredCaption)
                    DetailActionButton("plus", "Add to Requests", style = DetailActionButtonStyle.primary, modifier = Modifier.alpha(0.4f))
                }
            }
            existing != null -> {
                DetailActionButton("checkmark", "Added", style = DetailActionButtonStyle.primary)
            }
            else -> {
                DetailActionButton(
                    "plus",
                    "Add to Requests",
                    style = DetailActionButtonStyle.primary,
                    modifier = Modifier.plainButton("Add to Requests") {
                        // With no server enabled the click does nothing and shows no feedback.
                        if (svc.hasAnyServerEnabled) {
                            // The add runs in the detail page's coroutine scope, so the click
                            // handler returns before it completes.
                            scope.launch {
                                svc.addToWatchlist(
                                    tmdbId = partResult.id,
                                    title = partResult.title,
                                    year = partResult.year?.toIntOrNull(),
                                    posterPath = partResult.posterPath,
                                    overview = partResult.overview,
                                    mediaType = partResult.getWatchlistMediaType(),
                                    null,
                                    unreleased = partResult.isUnreleased,
                                    originalLanguage = partResult.originalLanguage,
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}
