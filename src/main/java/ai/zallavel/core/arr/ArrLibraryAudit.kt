package ai.zallavel.core.arr

import java.io.File
import org.json.JSONObject

/** Which *arr a finding is about. */
@Suppress("EnumEntryName")
enum class ArrKind(val displayName: String) {
    sonarr("Sonarr"),
    radarr("Radarr"),
}

/**
 * The server settings the library depends on, compared with what they should be: completed
 * downloads are imported, and imported files are renamed.
 */
object ArrConfigEnforcer {

    /** One setting ([section] is the config endpoint) that differs; values are JSON text. */
    data class Drift(val kind: ArrKind, val section: String, val field: String, val expected: String, val actual: String)

    /** The expected value of each checked field, by config section. */
    internal fun expected(kind: ArrKind): Map<String, Map<String, Any>> = mapOf(
        "downloadclient" to mapOf("enableCompletedDownloadHandling" to true),
        "naming" to mapOf((if (kind == ArrKind.sonarr) "renameEpisodes" else "renameMovies") to true),
    )

    /** The fields of [config] (section [section]) that differ from what they should be. */
    internal fun drifts(kind: ArrKind, section: String, config: JSONObject): List<Drift> =
        expected(kind)[section].orEmpty().mapNotNull { (field, want) ->
            val have = config.opt(field)
            if (have == want) null else Drift(kind, section, field, render(want), render(have))
        }

    internal suspend fun check(kind: ArrKind, service: MediaServerServiceBase, serverURL: String, id: String): List<Drift> =
        expected(kind).keys.flatMap { section -> drifts(kind, section, service.getObject(serverURL, id, "/api/v3/config/$section")) }

    /** Writes the expected values of every section [drifts] names. */
    internal suspend fun fix(kind: ArrKind, service: MediaServerServiceBase, serverURL: String, id: String, drifts: List<Drift>) {
        for (section in drifts.map { it.section }.distinct()) {
            val config = service.getObject(serverURL, id, "/api/v3/config/$section")
            expected(kind)[section].orEmpty().forEach { (field, want) -> config.put(field, want) }
            service.call(serverURL, id, "PUT", "/api/v3/config/$section/${config.optInt("id", 1)}", config)
        }
    }

    private fun render(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}

/** The library's shows and movies checked against the server's root folders. */
object ArrLibraryAudit {

    /** A series Sonarr treats as [type] though its folder says otherwise ([kind]). */
    data class SeriesFinding(val id: Int, val title: String, val path: String, val type: String, val kind: Kind) {
        sealed class Kind {
            /** The series should be typed [expected] ("anime"). */
            data class SeriesType(val expected: String) : Kind()
        }
    }

    /** [outside] of [total] movies sit outside every root folder, in [folders]. */
    data class MovieFinding(val outside: Int, val total: Int, val folders: List<String>)

    /**
     * Series in an anime root folder (one whose name says "anime") that are not typed anime, and
     * the titles of series outside every root folder, which cannot be checked.
     */
    internal fun series(series: List<SonarrSeries>, roots: List<RootFolder>): Pair<List<SeriesFinding>, List<String>> {
        val findings = mutableListOf<SeriesFinding>()
        val unchecked = mutableListOf<String>()
        for (s in series) {
            val root = roots.firstOrNull { s.path != null && isInside(s.path, it.path) }
            if (root == null) {
                unchecked += s.title
            } else if (folderName(root.path).contains("anime", ignoreCase = true) && s.seriesType != "anime") {
                findings += SeriesFinding(s.id, s.title, s.path!!, s.seriesType, SeriesFinding.Kind.SeriesType("anime"))
            }
        }
        return findings to unchecked
    }

    /** The movies outside every root folder; null when there are none. */
    internal fun movies(movies: List<RadarrMovie>, roots: List<RootFolder>): MovieFinding? {
        val outside = movies.filter { m -> m.path != null && roots.none { isInside(m.path, it.path) } }
        if (outside.isEmpty()) return null
        return MovieFinding(outside.size, movies.size, outside.map { parentOf(it.path!!) }.distinct())
    }

    /** Whether [path] is [folder] or lies under it, whichever separator either uses. */
    internal fun isInside(path: String, folder: String): Boolean {
        val p = path.replace('\\', '/').trimEnd('/')
        val f = folder.replace('\\', '/').trimEnd('/')
        return p.equals(f, ignoreCase = true) || p.startsWith("$f/", ignoreCase = true)
    }

    private fun folderName(path: String) = path.replace('\\', '/').trimEnd('/').substringAfterLast('/')

    private fun parentOf(path: String): String {
        val p = path.trimEnd('/', '\\')
        val cut = maxOf(p.lastIndexOf('/'), p.lastIndexOf('\\'))
        return if (cut > 0) p.substring(0, cut) else p
    }
}

/** The library's files on this PC, for what the server's lists cannot show. */
object LibraryHealthScan {

    /** One title kept in several folders. */
    data class Duplicate(val title: String, val paths: List<String>)

    /**
     * [located]: video files in the folder of a title the server counts as having none;
     * [unmapped]: video files lying loose in a root folder; [duplicates]: titles in several folders.
     */
    data class Result(val located: List<String>, val unmapped: List<String>, val duplicates: List<Duplicate>)

    /** A title as the server lists it: its folder and whether it counts any file. */
    internal data class Item(val title: String, val path: String?, val hasFile: Boolean)

    private val VIDEO = setOf("mkv", "mp4", "avi", "m4v", "ts", "wmv", "mov")

    /** Scans the folders that exist on this PC; the rest are skipped. */
    internal fun scan(items: List<Item>, roots: List<String>): Result {
        val located = items.filter { !it.hasFile && it.path != null }.flatMap { videos(File(it.path!!), depth = 3) }
        val unmapped = roots.flatMap { videos(File(it), depth = 1) }
        val duplicates = items.filter { it.path != null }.groupBy { releaseKey(it.title) }.values
            .map { same -> same.mapNotNull { it.path }.distinct() to same.first().title }
            .filter { it.first.size > 1 }
            .map { (paths, title) -> Duplicate(title, paths) }
        return Result(located, unmapped, duplicates)
    }

    private fun videos(folder: File, depth: Int): List<String> =
        if (!folder.isDirectory) emptyList()
        else folder.walk().maxDepth(depth).filter { it.isFile && it.extension.lowercase() in VIDEO }.map { it.path }.sorted().toList()
}
