package ai.zallavel.core.lists

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.ProxyClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The vocabularies list filters draw on (genres, age ratings, networks, streaming services) and the
 * names of the ids a filter holds. Each is fetched once and kept; [state]'s revision moves whenever
 * names are learnt, so what shows them can redraw.
 */
class CuratedLookup internal constructor(private val tmdb: CuratedTMDB) {

    constructor(proxy: ProxyClient) : this(CuratedTMDB(proxy))

    data class State(val revision: Int = 0)

    /** One choosable value: a genre, network or streaming service. */
    data class Entry(val id: Int, val name: String)

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    private val names = ConcurrentHashMap<Pair<CuratedFilterKind, Int>, String>()
    private val cache = ConcurrentHashMap<String, Any>()

    /** The name of [id] under [kind]; "Genre 18" until the name is known. */
    fun name(kind: CuratedFilterKind, id: Int): String = names[kind to id] ?: "${kind.label} $id"

    /** Fetches the genres of movies and shows and the networks; a failure leaves them to a later call. */
    suspend fun loadCatalogue() = quietly {
        genres(CuratedMediaType.ALL)
        networks()
    }

    /** Fetches the names of the ids [filter] holds; a failure leaves them unnamed. */
    suspend fun resolveNames(filter: CuratedListFilter) = quietly {
        if (filter.genres.isNotEmpty() || filter.excludedGenres.isNotEmpty()) genres(filter.mediaType)
        if (filter.providers.isNotEmpty() || filter.excludedProviders.isNotEmpty()) providers(filter.mediaType, filter.providerRegion)
        if (filter.networks.isNotEmpty()) networks()
    }

    /** The genres of [media]; an All Titles list has those of movies and shows. */
    suspend fun genres(media: CuratedMediaType): List<Entry> =
        media.tmdbKinds.flatMap { kind -> cached("genres.$kind") { tmdb.genres(kind) } }.distinctBy { it.id }
            .also { learn(CuratedFilterKind.GENRE, it) }

    /** Each country's age ratings for [media], mildest first; All Titles uses the movie ratings. */
    suspend fun certifications(media: CuratedMediaType): Map<String, List<String>> {
        val kind = media.tmdbKinds.first()
        return cached("certifications.$kind") { tmdb.certifications(kind) }
    }

    /** The networks a show list can pick from: TMDB has no list of them, so these are the best known. */
    @Suppress("RedundantSuspendModifier")
    suspend fun networks(): List<Entry> = NETWORKS.also { learn(CuratedFilterKind.NETWORK, it) }

    /** The streaming services in [region] for [media]. */
    suspend fun providers(media: CuratedMediaType, region: String): List<Entry> =
        media.tmdbKinds.flatMap { kind -> cached("providers.$kind.$region") { tmdb.providers(kind, region) } }.distinctBy { it.id }
            .also { learn(CuratedFilterKind.PROVIDER, it) }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <T : Any> cached(key: String, fetch: suspend () -> T): T =
        cache[key] as T? ?: fetch().also { cache[key] = it }

    private fun learn(kind: CuratedFilterKind, entries: List<Entry>) {
        val fresh = entries.filter { names.put(kind to it.id, it.name) != it.name }
        if (fresh.isNotEmpty()) mutableState.update { it.copy(revision = it.revision + 1) }
    }

    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[CuratedLists] Couldn't load filter names: ${e.message}")
        }
    }

    private companion object {
        /** TMDB's ids of the networks most shows air on. */
        val NETWORKS = listOf(
            213 to "Netflix", 49 to "HBO", 1024 to "Prime Video", 2739 to "Disney+", 2552 to "Apple TV+",
            453 to "Hulu", 4 to "BBC One", 174 to "AMC", 88 to "FX", 6 to "NBC", 16 to "CBS", 2 to "ABC",
        ).map { (id, name) -> Entry(id, name) }
    }
}
