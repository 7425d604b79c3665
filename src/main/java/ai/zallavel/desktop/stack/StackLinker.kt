package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.platform.BoundedProcess
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gives the built-in Windows service account with SID `S-1-5-20` (NETWORK SERVICE) read access
 * to a library folder, so Jellyfin can see the files in it. Does nothing outside Windows.
 *
 * Granted to the SID rather than to the account by name, so the grant also works on a
 * localized Windows whose service accounts are called something else.
 *
 * Throws [IllegalStateException] when `icacls` fails or runs out of time.
 */
fun grantJellyfinRead(path: String) {
    if (!System.getProperty("os.name").startsWith("Windows")) return
    // (OI)(CI) makes the grant inherit to files and subfolders. RX is read and execute.
    val ran = BoundedProcess.run(
        command = listOf("icacls", path, "/grant", "*S-1-5-20:(OI)(CI)RX"),
        seconds = ICACLS_SECONDS,
        mergeErrors = true,
    )
    // A null exit means icacls ran past the limit and was killed.
    check(ran.exit == 0) {
        "Jellyfin couldn't be given access to $path: " +
            if (ran.exit == null) "Windows took over $ICACLS_SECONDS seconds" else ran.output
    }
}

private const val ICACLS_SECONDS = 60L

/**
 * Links the stack it just set up. Every seam is a plain HTTP call:
 *
 *   - Radarr + Sonarr get qBittorrent as their download client, under their
 *     own category;
 *   - Prowlarr gets FlareSolverr as an indexer proxy and, tagged to it, the
 *     indexers that need it;
 *   - Prowlarr gets the starter indexers.
 *
 * Best-effort throughout. Any one failing is logged and the rest still happen.
 */
class StackLinker(
    client: OkHttpClient,
    /**
     * Adds one folder to the Jellyfin account's readable paths before a
     * library pointing at it is created.
     */
    private val letJellyfinRead: (String) -> Unit = {},
    /**
     * The user's media libraries, read at call time, not construction time.
     */
    private val libraries: () -> List<Library> = { emptyList() },
) {
    data class Running(val url: String, val apiKey: String) {
        // Leaves the API key out of logs.
        override fun toString(): String = "Running(url=$url)"
    }

    data class Library(
        val name: String,
        /** Movies or TV, which picks the server's library type. */
        val kind: Kind,
        /** The folder the library is created on. */
        val path: String,
    )

    enum class Kind { Movies, Shows }

    /**
     * What linking came to. A failure carries a row per service, keyed by the
     * service shown on its card.
     */
    sealed class Outcome {
        /**
         * Best-effort: says how many starter sites Prowlarr has, counting
         * those it already had. A site that fails Prowlarr's own test of it
         * is skipped.
         */
        data class Linked(val indexers: Int) : Outcome()
        data class Failed(
            val message: String,
            val rows: Map<StackService, String> = emptyMap(),
        ) : Outcome()
    }

    // One client, with its own timeouts, for every call this makes.
    internal val http: OkHttpClient = client.newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        // A Servarr's own tests can take a while to answer.
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Add the user's movie and TV libraries to the given media server.
     *
     * Best-effort per library: a failure is logged and the other libraries
     * are still added.
     *
     * Returns how many libraries were actually added.
     */
    suspend fun addLibraries(
        server: StackService,
        url: String,
        plexToken: String? = null,
    ): Int = withContext(Dispatchers.IO) {
        val wanted = libraries()
        AppLogger.info("[StackSetup] ${server.displayName} libraries to add: ${
            wanted.joinToString { it.name }.ifEmpty { "none, no folders set" }
        }")
        // One at a time, and a failure on one does not stop the others.
        wanted.count { library ->
            runCatching { addLibrary(server, url, library, plexToken) }
                .onFailure {
                    if (it is CancellationException) throw it
                    AppLogger.info("[StackSetup] ${server.displayName} library ${library.name} not added: ${it.message}")
                }
                .getOrDefault(false)
        }
    }

    /** @return whether the library was added. */
    private fun addLibrary(
        server: StackService,
        url: String,
        library: Library,
        plexToken: String?,
    ): Boolean {
        // Neither media server uses an API key here, so X-Api-Key goes out empty; Plex gets its
        // token from plexToken instead.
        val bare = Running(url, "")
        when (server) {
            StackService.PlexMediaServer -> {
                // Already adopted: a section already holds this folder.
                if (plexLibraryPaths(url, plexToken).any {
                        // Paths are compared ignoring case, so a folder that differs only in case
                        // counts as already adopted.
                        it.equals(library.path, ignoreCase = true)
                    }
                ) {
                    return false
                }
                val movies = library.kind == Kind.Movies
                // Plex needs the agent, scanner and language along with the
                // name, type and location.
                val path = "${url.trimEnd('/')}/library/sections".toHttpUrl().newBuilder()
                    .addQueryParameter("name", library.name)
                    .addQueryParameter("type", if (movies) "movie" else "show")
                    .addQueryParameter(
                        "agent", if (movies) "tv.plex.agents.movie" else "tv.plex.agents.series"
                    )
                    .addQueryParameter("scanner", if (movies) "Plex Movie" else "Plex TV Series")
                    .addQueryParameter("language", "en-US")
                    .addQueryParameter("location", library.path)
                    .build().toString().removePrefix(url.trimEnd('/'))
                send(bare, "POST", path, JSONObject(), plexToken)
            }
            else -> {
                // Already adopted: a virtual folder already holds this path.
                val folders = JSONArray(send(bare, "GET", "/Library/VirtualFolders"))
                val existing = (0 until folders.length()).flatMap { i ->
                    val locations = folders.getJSONObject(i).optJSONArray("Locations") ?: JSONArray()
                    (0 until locations.length()).map { locations.getString(it) }
                }
                if (existing.any { it.equals(library.path, ignoreCase = true) }) return false
                // Give the account read access to the folder first.
                letJellyfinRead(library.path)
                val path = "${url.trimEnd('/')}/Library/VirtualFolders".toHttpUrl().newBuilder()
                    .addQueryParameter("name", library.name)
                    .addQueryParameter(
                        "collectionType", if (library.kind == Kind.Movies) "movies" else "tvshows"
                    )
                    .addQueryParameter("paths", library.path)
                    .addQueryParameter("refreshLibrary", "true")
                    .build().toString().removePrefix(url.trimEnd('/'))
                send(bare, "POST", path, JSONObject().put("LibraryOptions", JSONObject()))
            }
        }
        AppLogger.info("[StackSetup] ${server.displayName} library ${library.name} added")
        return true
    }

    /** Every folder a Plex server already knows. Throws if Plex does not answer. */
    fun plexLibraryPaths(url: String, plexToken: String?): List<String> {
        val root = JSONObject(send(Running(url, ""), "GET", "/library/sections", null, plexToken))
        val directories = root.optJSONObject("MediaContainer")
            ?.optJSONArray("Directory") ?: JSONArray()
        val out = mutableListOf<String>()
        for (i in 0 until directories.length()) {
            val locations = directories.getJSONObject(i).optJSONArray("Location") ?: continue
            for (j in 0 until locations.length()) {
                // A location with no path adds an empty string.
                out += locations.getJSONObject(j).optString("path")
            }
        }
        return out
    }

    internal fun addDownloadClient(service: StackService, target: Running, qbt: Running) {
        val existing = array(target, "/api/v3/downloadclient")
        // Matched on implementation alone, so an existing qBittorrent client of any name is kept
        // and no second one is added.
        if (existing.none { it.optString("implementation") == QBT }) {
            val schema = array(target, "/api/v3/downloadclient/schema")
                .firstOrNull { it.optString("implementation") == QBT }
                ?: error("${service.displayName} offers no qBittorrent client")
            // A copy of the schema, so the listed schema itself is left as fetched.
            val body = JSONObject(schema.toString())
                .put("id", 0)
                .put("name", "qBittorrent")
                .put("enable", true)
            val port = qbt.url.substringAfterLast(':').toInt()
            setFields(
                body,
                "host" to "127.0.0.1",
                "port" to port,
                "useSsl" to false,
                "urlBase" to "",
                "username" to if (qbt.apiKey.isEmpty()) "" else HelperInstaller.QBITTORRENT_USER,
                "password" to qbt.apiKey,
                if (service == StackService.Radarr) "movieCategory" to "radarr"
                else "tvCategory" to "tv-sonarr",
            )
            send(target, "POST", "/api/v3/downloadclient", body)
        }
        // The app's own test of its download clients; a client it reports as
        // invalid makes this throw.
        val result = JSONArray(send(target, "POST", "/api/v3/downloadclient/testall", JSONObject()))
        // An entry without an isValid flag counts as passing.
        val live = (0 until result.length()).map { result.getJSONObject(it) }
            .filter { !it.optBoolean("isValid", true) }
        if (live.isNotEmpty()) {
            error("${service.displayName}'s download client test failed")
        }
    }

    /**
     * Tags FlareSolverr once, registers it as Prowlarr's indexer proxy, and
     * returns the tag so the indexers that need it can be tagged to it.
     */
    internal fun addSolver(prowlarr: Running, solver: Running): Int {
        val tags = array(prowlarr, "/api/v1/tag")
        // Reuses an existing tag with this label, so running again does not create a second one.
        val id = tags.firstOrNull { it.optString("label") == SOLVER_TAG }?.getInt("id")
            ?: JSONObject(send(prowlarr, "POST", "/api/v1/tag", JSONObject().put("label", SOLVER_TAG)))
                .getInt("id")
        if (array(prowlarr, "/api/v1/indexerproxy")
                .none { it.optString("implementation") == "FlareSolverr" }
        ) {
            val schema = array(prowlarr, "/api/v1/indexerproxy/schema")
                .firstOrNull { it.optString("implementation") == "FlareSolverr" }
                ?: error("Prowlarr offers no FlareSolverr proxy")
            val body = JSONObject(schema.toString())
                .put("id", 0)
                .put("name", "FlareSolverr")
                .put("tags", JSONArray().put(id))
            setFields(
                body,
                "host" to solver.url + "/",
                "requestTimeout" to 60,
            )
            send(prowlarr, "POST", "/api/v1/indexerproxy", body)
        }
        return id
    }

    /**
     * Adds every starter site Prowlarr has a definition for and does not have
     * yet, and returns how many of them it has afterwards.
     *
     * Up to [INDEXER_PARALLEL] sites are added at once, since each add waits
     * on Prowlarr's test of the site. Sites already present are left as they
     * were.
     */
    internal suspend fun addIndexers(
        prowlarr: Running,
        wanted: List<StarterIndexer>,
        solverTag: Int?,
    ): Int {
        // With nothing wanted, Prowlarr is not called at all.
        if (wanted.isEmpty()) return 0
        // Read once before the concurrent adds start, so sites added during this run are not seen
        // here.
        val present = array(prowlarr, "/api/v1/indexer")
            .map { it.optString("definitionName").lowercase() }
            .toSet()
        val schemas = array(prowlarr, "/api/v1/indexer/schema")
        val gate = Semaphore(INDEXER_PARALLEL)
        val added = coroutineScope {
            wanted.map { site ->
                async {
                    // At most INDEXER_PARALLEL adds are waiting on Prowlarr at once; the blocking
                    // calls run on the IO dispatcher this is called from.
                    gate.withPermit {
                        // A failing site counts as not added and does not cancel the other sites;
                        // only cancellation is passed on.
                        runCatching { addIndexer(prowlarr, site, present, schemas, solverTag) }
                            .onFailure { if (it is CancellationException) throw it }
                            .getOrDefault(false)
                    }
                }
            }.awaitAll().count { it }
        }
        AppLogger.info("[StackSetup] Prowlarr has $added of ${wanted.size} starter sites")
        return added
    }

    /** @return whether the site is configured after this call. */
    internal fun addIndexer(
        prowlarr: Running,
        site: StarterIndexer,
        present: Set<String>,
        schemas: List<JSONObject>,
        solverTag: Int?,
    ): Boolean {
        // Sites without a definition file are matched on their implementation name instead.
        val definition = site.definitionFile ?: site.implementation
        // A site Prowlarr already has counts as configured, which is why the total includes sites
        // added earlier.
        if (definition.lowercase() in present) return true
        val schema = schemas.firstOrNull {
            it.optString("implementation") == site.implementation &&
                (site.definitionFile == null ||
                    it.optString("definitionName").equals(site.definitionFile, ignoreCase = true))
        } ?: run {
            AppLogger.info("[StackSetup] Prowlarr has no definition for ${site.displayName}")
            return false
        }
        // A copy of the schema, so the shared schemas list is never changed while several sites
        // are being added at once.
        val body = JSONObject(schema.toString())
            .put("id", 0)
            .put("enable", true)
            .put("priority", 25)
        // Prowlarr needs a valid app profile on every indexer.
        if (body.optInt("appProfileId", 0) < 1) body.put("appProfileId", 1)
        if (site.needsSolver && solverTag != null) {
            body.put("tags", JSONArray().put(solverTag))
        }
        val fields = body.optJSONArray("fields") ?: JSONArray()
        (0 until fields.length()).map { fields.getJSONObject(it) }
            .firstOrNull { it.optString("name") == "baseUrl" }
            ?.let { if (it.optString("value").isBlank()) it.put("value", site.baseUrl) }
        return try {
            // Prowlarr tests the site before it saves it; a site that fails
            // is left out of the count.
            send(prowlarr, "POST", "/api/v1/indexer", body)
            true
        } catch (e: Throwable) {
            AppLogger.info("[StackSetup] ${site.displayName} left out: Prowlarr's test of it failed")
            false
        }
    }

    /** Runs a named command on the service now. */
    internal fun command(target: Running, name: String) {
        send(target, "POST", "/api/v1/command", JSONObject().put("name", name))
    }

    // Only changes fields the schema already has; a name missing from the schema is ignored, and a
    // body with no fields array is left as it is.
    private fun setFields(body: JSONObject, vararg values: Pair<String, Any>) {
        val fields = body.optJSONArray("fields") ?: return
        val map = values.toMap()
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            map[field.optString("name")]?.let { field.put("value", it) }
        }
    }

    private fun array(target: Running, path: String): List<JSONObject> =
        JSONArray(send(target, "GET", path)).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
        }

    /**
     * Throws unless the service answers successfully; returns the body text.
     */
    private fun send(
        target: Running,
        method: String,
        path: String,
        body: JSONObject? = null,
        plexToken: String? = null,
    ): String {
        val builder = Request.Builder()
            .url(target.url.trimEnd('/') + path)
            .header("X-Api-Key", target.apiKey)
            .header("Accept", "application/json")
        // Plex reads its token from this header; other services get no such header.
        if (plexToken != null) builder.header("X-Plex-Token", plexToken)
        val request = builder
            .method(method, body?.toString()?.toRequestBody(JSON))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                error("$method $path answered ${response.code}: ${text.take(300)}")
            }
            return text
        }
    }

    companion object {
        // The implementation name the Servarr download-client list uses.
        private const val QBT = "QBittorrent"
        /**
         * The label of the Prowlarr tag that ties indexers to the FlareSolverr proxy.
         */
        const val SOLVER_TAG = "flaresolverr"

        /** How many starter sites are added to Prowlarr at once. */
        const val INDEXER_PARALLEL = 6

        private val JSON = "application/json".toMediaType()

        /**
         * One line naming the services that could not be linked.
         */
        fun failureText(problems: List<String>): String =
            "Setup couldn't connect ${problems.joinToString(", ")}. The rest are linked and running."
    }
}
