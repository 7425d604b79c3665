package ai.zallavel.desktop.stack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** Adds each site through [addIndexerPermit], concurrently within [gate], and returns how many
 *  succeeded. */
internal suspend fun CoroutineScope.addIndexersCount(
    wanted: List<StarterIndexer>,
    gate: Semaphore,
    linker: StackLinker,
    prowlarr: StackLinker.Running,
    have: Set<String>,
    schemas: List<JSONObject>,
    solverTag: Int?,
): Int =
    wanted
        .map { site -> async(Dispatchers.IO) { addIndexerPermit(gate, linker, prowlarr, site, have, schemas, solverTag) } }
        .awaitAll()
        .count { it }
