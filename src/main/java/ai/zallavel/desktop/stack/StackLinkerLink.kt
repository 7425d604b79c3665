package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.stack.StackService.FlareSolverr
import ai.zallavel.desktop.stack.StackService.Prowlarr
import ai.zallavel.desktop.stack.StackService.QBittorrent
import ai.zallavel.desktop.stack.StackService.Radarr
import ai.zallavel.desktop.stack.StackService.Sonarr
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Wires up every pairing that can be made: routes Radarr/Sonarr downloads through
 * qBittorrent, lets Prowlarr learn about Radarr/Sonarr, gives Prowlarr the FlareSolverr solver,
 * adds the starter search sites to Prowlarr, and pours each media server's library folders into
 * that server. Every linking step runs independently: one failure is reported and the rest still
 * go ahead.
 */
internal suspend fun StackLinker.link(
    running: Map<StackService, StackLinker.Running>,
    indexers: List<StarterIndexer>,
): StackLinker.Outcome = withContext(Dispatchers.IO) {
    val problems = mutableListOf<String>()
    // For each service, which others couldn't be linked from it / to it.
    val rows = mutableMapOf<StackService, MutableList<String>>()
    val qbt = running[QBittorrent]

    suspend fun attempt(what: String, from: StackService, to: StackService?, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[StackSetup] linking $what: ${e.message}")
            problems += what
            // A null target marks the search-site step, so Prowlarr's row reads "its search
            // sites".
            rows.getOrPut(from) { mutableListOf() } += (to?.displayName ?: "its search sites")
            // A failure is listed under both services, so each one's row names the other side.
            if (to != null) rows.getOrPut(to) { mutableListOf() } += from.displayName
        }
    }

    for (arr in listOf(Radarr, Sonarr)) {
        val target = running[arr] ?: continue
        // Without qBittorrent, this pairing is skipped and isn't reported as a problem.
        if (qbt != null) {
            attempt("${arr.displayName} to qBittorrent", from = arr, to = QBittorrent) {
                linkDownloadClient(this@link, arr, target, qbt)
            }
        }
    }

    // Prowlarr learns Radarr/Sonarr and gets the starter search sites.
    val added = Ref.IntRef()
    val prowlarr = running[Prowlarr]
    if (prowlarr != null) {
        for (arr in listOf(Radarr, Sonarr)) {
            val target = running[arr] ?: continue
            attempt("Prowlarr to ${arr.displayName}", from = Prowlarr, to = arr) {
                linkProwlarrApp(this@link, prowlarr, arr, target)
            }
        }

        // Give Prowlarr the FlareSolverr solver and learn its tag for the search sites added below.
        val solverTag = Ref.ObjectRef<Int>()
        val solver = running[FlareSolverr]
        if (solver != null) {
            attempt("Prowlarr to FlareSolverr", from = Prowlarr, to = FlareSolverr) {
                linkSolverTag(this@link, solverTag, prowlarr, solver)
            }
        }

        // Runs after the solver step so the tag is set when there is one. If FlareSolverr is
        // absent or its step failed, solverTag stays unset and the sites are still added.
        attempt("Prowlarr's search sites", from = Prowlarr, to = null) {
            linkIndexers(this@link, prowlarr, indexers, solverTag, added)
        }
    }

    // Fill each media server's libraries.
    for (server in StackService.mediaServers) {
        val target = running[server] ?: continue
        // This runs outside attempt, so anything it throws is not collected into problems and
        // leaves link.
        addLibraries(server, target.url)
    }

    // Linked is returned only when every attempted step succeeded.
    if (problems.isEmpty()) {
        StackLinker.Outcome.Linked(added.element)
    } else {
        StackLinker.Outcome.Failed(
            StackLinker.failureText(problems),
            rows.mapValues { (_, names) -> "Couldn't connect to " + names.joinToString(" or ") },
        )
    }
}
