/*
 * Keeps the library-health card's state: each cycle asks every connected server for a Report and
 * merges their rows, notes and per-server errors into one State, published through a StateFlow.
 * Checks and fixes share one Mutex taken with tryLock, so a request made while another holds it is
 * dropped, not queued. A fix always ends with a full new check, so the card shows what the fix
 * changed. The companion turns config drift, audit and disk-scan findings into rows and attaches
 * fixes that write back to Sonarr or Radarr.
 */
package ai.zallavel.core.arr

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/** One issue the library-health card lists, with its fix when it has one. */
data class LibraryHealthRow(
    val section: Section,
    val title: String,
    val detail: String,
    /** Whether the fix cannot cost a file, so "fix all" may run it. */
    val isSafe: Boolean = false,
    val fixLabel: String? = null,
    /** Runs the fix and says what it did. */
    val fix: (suspend () -> String)? = null,
    /** Paths "Show in Explorer" opens. */
    val reveal: List<String> = emptyList(),
    val help: String? = null,
) {
    /** The card's sections, in the order it shows them. */
    enum class Section(val title: String) {
        SETTINGS("Settings"),
        SHOWS("Shows"),
        MOVIES("Movies"),
        FILES("Files"),
    }
}

/**
 * Library health over the connected Sonarr and Radarr: settings that drifted, shows and movies
 * that missed the root folders, and files the servers did not take in. [instances] gives the
 * servers to check at each cycle.
 */
class LibraryHealthModel(
    private val instances: suspend () -> List<Instance>,
    private val clock: () -> Instant = Instant::now,
) {
    /** What the card shows. Not visible once a cycle found no server to check. */
    data class State(
        val rows: List<LibraryHealthRow> = emptyList(),
        val lastChecked: Instant? = null,
        /** Whether any server was checked, so an empty list means healthy rather than unknown. */
        val checkedAny: Boolean = false,
        val isWorking: Boolean = false,
        val errors: List<String> = emptyList(),
        val notes: List<String> = emptyList(),
        val lastFixMessage: String? = null,
        val isVisible: Boolean = true,
    )

    /** One connected server and how to check it. */
    class Instance internal constructor(val kind: ArrKind, internal val check: suspend () -> Report)

    /**
     * One server's result: its rows go onto the card, and its notes say what could not be scanned
     * there.
     */
    internal class Report(val rows: List<LibraryHealthRow>, val notes: List<String>)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * Held by both runCycle and fixing, so a check and a fix never run at the same time.
     */
    private val working = Mutex()

    /** Checks now. */
    suspend fun check() = runCycle(true)

    /** Checks when [force]d or when the last check is over an hour old; nothing while one runs. */
    suspend fun runCycle(force: Boolean) {
        val last = _state.value.lastChecked
        /**
         * Example: last checked at 10:00 and now 10:40 is under the hour, so an unforced cycle
         * returns; at 11:05 it runs. With no lastChecked (never checked, or reset after no server
         * was found) it always runs.
         */
        if (!force && last != null && Duration.between(last, clock()) < RECHECK_AFTER) return
        /**
         * tryLock never waits: while a check or fix holds the lock, this call returns at once.
         */
        if (!working.tryLock()) return
        try {
            _state.update { it.copy(isWorking = true) }
            // Passes on the last fix message so a periodic recheck keeps showing it.
            refresh(_state.value.lastFixMessage)
        } finally {
            // Runs even when refresh throws or is cancelled, so the card never stays busy and the
            // lock is always released.
            _state.update { it.copy(isWorking = false) }
            working.unlock()
        }
    }

    /** Runs [row]'s fix, then checks again. */
    suspend fun fix(row: LibraryHealthRow) = fixing(listOf(row))

    /** Runs every safe fix, then checks again. */
    suspend fun fixAllSafe() = fixing(_state.value.rows.filter { it.isSafe })

    private suspend fun fixing(rows: List<LibraryHealthRow>) {
        val fixes = rows.mapNotNull { it.fix }
        // Rows without a fix add nothing; when none has one, nothing runs and no recheck follows.
        if (fixes.isEmpty() || !working.tryLock()) return
        try {
            _state.update { it.copy(isWorking = true) }
            val failures = mutableListOf<String>()
            // Fixes run one after another; a failing one records its text and the rest still run,
            // while cancellation is rethrown to stop the coroutine.
            val messages = fixes.map { fix ->
                try {
                    fix()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    "Could not fix: ${e.message ?: e}".also { failures += it }
                }
            }
            // Example: a single fix shows its own message or its failure text. Three fixes with
            // one failing show "Ran 3 fixes." and then the failure line; the count includes failed
            // fixes.
            refresh(messages.singleOrNull() ?: (listOf("Ran ${fixes.size} fixes.") + failures).joinToString("\n"))
        } finally {
            _state.update { it.copy(isWorking = false) }
            working.unlock()
        }
    }

    private suspend fun refresh(fixMessage: String?) {
        val servers = instances()
        if (servers.isEmpty()) {
            // No connected server: the state is replaced by a hidden default, which also clears
            // lastChecked, so the next cycle is not held back by the hour.
            _state.value = State(isVisible = false)
            return
        }
        val rows = mutableListOf<LibraryHealthRow>()
        val notes = mutableListOf<String>()
        val errors = mutableListOf<String>()
        for (server in servers) {
            // A server whose check throws adds one error line; the other servers are still
            // checked.
            try {
                val report = server.check()
                rows += report.rows
                notes += report.notes
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors += "${server.kind.displayName} could not be checked: ${e.message ?: e}"
            }
        }
        // Positional order is rows, lastChecked, checkedAny, isWorking, errors, notes,
        // lastFixMessage. checkedAny is true when at least one server answered: two servers with
        // one error gives 1 < 2, true; both failing gives false. The caller's finally clears
        // isWorking afterwards.
        _state.value = State(rows, clock(), errors.size < servers.size, true, errors, notes, fixMessage)
    }

    companion object {
        private val RECHECK_AFTER: Duration = Duration.ofHours(1)

        /** The servers to check: those of the given connections that are connected. */
        suspend fun instances(
            sonarrConnection: SonarrConnection?,
            radarrConnection: RadarrConnection?,
            sonarr: SonarrService,
            radarr: RadarrService,
        ): List<Instance> = listOfNotNull(
            sonarrConnection?.takeIf { it.isConnected }?.let { c -> Instance(ArrKind.sonarr) { checkSonarr(c, sonarr) } },
            radarrConnection?.takeIf { it.isConnected }?.let { c -> Instance(ArrKind.radarr) { checkRadarr(c, radarr) } },
        )

        /**
         * One detail line per drift, e.g. "naming › renameMovies is false, should be true". The
         * fix is added by the caller through copy, since it needs the connection.
         */
        fun driftRow(kind: ArrKind, drifts: List<ArrConfigEnforcer.Drift>): LibraryHealthRow? {
            if (drifts.isEmpty()) return null
            return LibraryHealthRow(
                LibraryHealthRow.Section.SETTINGS,
                "${kind.displayName} settings changed",
                drifts.joinToString("\n") { "${it.section} › ${it.field} is ${it.actual}, should be ${it.expected}" },
                isSafe = true,
                fixLabel = "Restore settings",
            )
        }

        fun row(finding: ArrLibraryAudit.SeriesFinding): LibraryHealthRow {
            // SeriesType is the only Kind subclass, so this cast matches every finding series()
            // produces.
            val expected = (finding.kind as ArrLibraryAudit.SeriesFinding.Kind.SeriesType).expected
            return LibraryHealthRow(
                LibraryHealthRow.Section.SHOWS,
                "${finding.title} is typed ${finding.type}",
                "It is in ${finding.path}, so Sonarr should treat it as $expected.",
                isSafe = true,
                fixLabel = "Make it $expected",
            )
        }

        /**
         * No fix: the row only lets the user open the listed folders.
         */
        fun moviesOutsideRow(finding: ArrLibraryAudit.MovieFinding): LibraryHealthRow = LibraryHealthRow(
            LibraryHealthRow.Section.MOVIES,
            "${finding.outside} of ${finding.total} movies are outside Radarr's root folders",
            finding.folders.joinToString("\n"),
            reveal = finding.folders,
            help = "Radarr keeps these movies in folders it does not manage, so they miss the household's folders.",
        )

        /** A row for [count] series that could not be checked, naming [titles]; null when none. */
        fun uncheckedSeriesRow(count: Int, titles: List<String>): LibraryHealthRow? {
            if (count <= 0) return null
            // Example: count 5 with 3 titles gives "A, B, C and 2 more"; count 2 with no titles
            // gives "2 shows".
            val more = count - titles.size
            return LibraryHealthRow(
                LibraryHealthRow.Section.SHOWS,
                if (count == 1) "1 show could not be checked" else "$count shows could not be checked",
                titles.joinToString(", ") + if (more > 0) (if (titles.isEmpty()) "$more shows" else " and $more more") else "",
                help = "Their folders are outside every Sonarr root folder.",
            )
        }

        /**
         * Up to two summary rows plus one row per duplicate title; none carries a fix, only paths
         * to reveal.
         */
        fun scanRows(result: LibraryHealthScan.Result): List<LibraryHealthRow> = buildList {
            if (result.located.isNotEmpty()) {
                add(
                    LibraryHealthRow(
                        LibraryHealthRow.Section.FILES, count(result.located.size, "file") + " not imported",
                        "They sit in a title's folder, but the server counts none there. A rescan takes them in.",
                        reveal = result.located,
                    ),
                )
            }
            if (result.unmapped.isNotEmpty()) {
                add(
                    LibraryHealthRow(
                        LibraryHealthRow.Section.FILES, count(result.unmapped.size, "file") + " outside any title's folder",
                        result.unmapped.joinToString("\n"), reveal = result.unmapped,
                    ),
                )
            }
            result.duplicates.forEach {
                add(LibraryHealthRow(LibraryHealthRow.Section.FILES, "${it.title} is in ${it.paths.size} places", it.paths.joinToString("\n"), reveal = it.paths))
            }
        }

        /**
         * count(1, "file") is "1 file"; count(3, "file") is "3 files".
         */
        private fun count(n: Int, noun: String) = if (n == 1) "1 $noun" else "$n ${noun}s"

        private suspend fun checkSonarr(c: SonarrConnection, sonarr: SonarrService): Report {
            val kind = ArrKind.sonarr
            // The key is fetched once for the root folders; the calls below read it again by
            // connection id.
            val roots = sonarr.rootFolders(c.serverURL, sonarr.getAPIKey(c.id))
            // The raw JSON is kept: it is parsed into series here and read again below for file
            // statistics.
            val raw = sonarr.getArray(c.serverURL, c.id, "/api/v3/series")
            val series = raw.map(sonarr::series)
            // Drift is read fresh each cycle; the fix closure below keeps this list and rewrites
            // only the sections it names.
            val drifts = ArrConfigEnforcer.check(kind, sonarr, c.serverURL, c.id)
            val (findings, unchecked) = ArrLibraryAudit.series(series, roots)
            // The series-type fix re-reads the whole series, changes only seriesType and PUTs it
            // back, so the other fields go back as the server has them.
            val rows = listOfNotNull(
                driftRow(kind, drifts)?.copy(fix = { ArrConfigEnforcer.fix(kind, sonarr, c.serverURL, c.id, drifts); "Sonarr's settings are restored." }),
                uncheckedSeriesRow(unchecked.size, unchecked.take(3)),
            ) + findings.map { f ->
                row(f).copy(fix = {
                    val body = sonarr.getObject(c.serverURL, c.id, "/api/v3/series/${f.id}")
                        .put("seriesType", (f.kind as ArrLibraryAudit.SeriesFinding.Kind.SeriesType).expected)
                    sonarr.call(c.serverURL, c.id, "PUT", "/api/v3/series/${f.id}", body)
                    "${f.title} is now typed ${f.kind.expected}."
                })
            }
            val items = raw.map {
                // A title counts as having files only when statistics.episodeFileCount is above
                // zero; missing statistics means none, so its folder is searched for videos.
                LibraryHealthScan.Item(it.optString("title"), it.stringOrNull("path"), (it.optJSONObject("statistics")?.optInt("episodeFileCount") ?: 0) > 0)
            }
            return Report(rows + scan(kind, items, roots), scanNotes(kind, roots))
        }

        private suspend fun checkRadarr(c: RadarrConnection, radarr: RadarrService): Report {
            val kind = ArrKind.radarr
            val roots = radarr.rootFolders(c.serverURL, radarr.getAPIKey(c.id))
            val movies = radarr.fetchAllMovies(c)
            val drifts = ArrConfigEnforcer.check(kind, radarr, c.serverURL, c.id)
            val rows = listOfNotNull(
                driftRow(kind, drifts)?.copy(fix = { ArrConfigEnforcer.fix(kind, radarr, c.serverURL, c.id, drifts); "Radarr's settings are restored." }),
                ArrLibraryAudit.movies(movies, roots)?.let(::moviesOutsideRow),
            )
            // Radarr's hasFile decides which movie folders are searched for unimported videos.
            val items = movies.map { LibraryHealthScan.Item(it.title, it.path, it.hasFile) }
            return Report(rows + scan(kind, items, roots), scanNotes(kind, roots))
        }

        /**
         * The disk walk runs on the IO dispatcher; each scan row's detail is then prefixed with
         * the server, e.g. "Radarr: ...".
         */
        private suspend fun scan(kind: ArrKind, items: List<LibraryHealthScan.Item>, roots: List<RootFolder>) =
            withContext(Dispatchers.IO) { scanRows(LibraryHealthScan.scan(items, roots.map { it.path })) }
                .map { it.copy(detail = "${kind.displayName}: ${it.detail}") }

        /**
         * The note appears only when no root folder exists here; if even one does, the scan runs
         * and the missing folders are skipped without a note.
         */
        private fun scanNotes(kind: ArrKind, roots: List<RootFolder>): List<String> =
            if (roots.any { File(it.path).isDirectory }) emptyList()
            else listOf("${kind.displayName}'s folders are not on this PC, so its files were not scanned.")
    }
}
