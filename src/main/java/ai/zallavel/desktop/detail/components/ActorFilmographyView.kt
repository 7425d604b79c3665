package ai.zallavel.desktop.detail.components

import ai.zallavel.core.tmdb.CollectionPart
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import ai.zallavel.desktop.detail.DetailCollectionPartCard
import ai.zallavel.desktop.detail.DetailOverviewSection
import ai.zallavel.desktop.detail.DetailSectionHeader
import ai.zallavel.desktop.detail.DetailTokens
import ai.zallavel.desktop.detail.plainButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import ai.zallavel.core.tmdb.PersonCombinedCredits
import ai.zallavel.core.tmdb.PersonDetails
import ai.zallavel.core.tmdb.TMDBClientProtocol

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Fetch actor details + combined credits in parallel, returning null for either on failure.
 */
internal suspend fun fetchDetailsAndCredits(
    tmdbClient: TMDBClientProtocol,
    actor: ActorDestination,
): Pair<PersonDetails?, PersonCombinedCredits?> = coroutineScope {
    // Both requests start before either await, so they run concurrently; wrapping each in orNull
    // stops one failure from cancelling its sibling inside coroutineScope.
    val detailsDeferred = async { orNull { tmdbClient.personDetails(actor.id) } }
    val creditsDeferred = async { orNull { tmdbClient.personCombinedCredits(actor.id) } }
    Pair(detailsDeferred.await(), creditsDeferred.await())
}

/**
 * Runs [block] and returns its result, or null if it throws.
 */
internal suspend fun <T> orNull(block: suspend () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        null
    }

/**
 * The actor page: name, biography and every credit newest first. Details and credits load in
 * parallel; a pick hands the credit on as a search result.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ActorFilmographyView(
    actor: ActorDestination,
    tmdbClient: TMDBClientProtocol,
    onPick: (TMDBSearchResult) -> Unit,
) {
    val loaded by produceState<Pair<PersonDetails?, PersonCombinedCredits?>?>(null, actor.id) {
        value = fetchDetailsAndCredits(tmdbClient, actor)
    }
    val layout = DetailTokens.Layout
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(layout.gutter),
        verticalArrangement = Arrangement.spacedBy(layout.contentSpacing),
    ) {
        DetailSectionHeader(actor.name)
        loaded?.first?.biography?.takeIf { it.isNotBlank() }?.let { DetailOverviewSection(it) }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(layout.contentSpacing),
            verticalArrangement = Arrangement.spacedBy(layout.contentSpacing),
        ) {
            for (entry in loaded?.second?.cast.orEmpty().sortedWith(ReleaseDateDescendingComparator())) {
                val date = entry.releaseDate ?: entry.firstAirDate
                val result = TMDBSearchResult(
                    id = entry.id,
                    title = entry.title ?: entry.name ?: "Unknown",
                    year = date?.take(4),
                    posterPath = entry.posterPath,
                    voteCount = entry.voteCount,
                    mediaType = if (entry.mediaType == "tv") TMDBMediaKind.SERIES else TMDBMediaKind.MOVIE,
                    releaseDate = date,
                )
                DetailCollectionPartCard(
                    CollectionPart(result.id, result.title, result.year, result.posterPath, null, date),
                    Modifier.plainButton(result.title) { onPick(result) },
                )
            }
        }
    }
}
