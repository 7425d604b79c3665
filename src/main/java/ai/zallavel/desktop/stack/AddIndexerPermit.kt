package ai.zallavel.desktop.stack

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * Adds one Prowlarr indexer while holding a permit from [gate], so only a limited number of
 * add-indexer calls are in flight at once.
 */
internal suspend fun addIndexerPermit(
    gate: Semaphore,
    linker: StackLinker,
    prowlarr: StackLinker.Running,
    site: StarterIndexer,
    have: Set<String>,
    schemas: List<JSONObject>,
    solverTag: Int?,
): Boolean = gate.withPermit { linker.addIndexer(prowlarr, site, have, schemas, solverTag) }
