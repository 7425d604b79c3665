package ai.zallavel.desktop.detail.components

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
