package ai.zallavel.desktop.stack

import kotlin.jvm.internal.Ref

/**
 * Adds the indexers to Prowlarr, stores how many were added in [added] and then asks Prowlarr to
 * sync its indexers to the linked applications.
 */
internal suspend fun linkIndexers(
    linker: StackLinker,
    prowlarr: StackLinker.Running,
    indexers: List<StarterIndexer>,
    solverTag: Ref.ObjectRef<Int>,
    added: Ref.IntRef,
) {
    // Indexers needing a solver are skipped when no solver is linked;
    // independent ones always link.
    val wanted = indexers.filter { !it.needsSolver || solverTag.element != null }
    // The count covers only the filtered sites, so skipped solver-dependent ones never add to it;
    // the sync runs even when none were added.
    added.element = linker.addIndexers(prowlarr, wanted, solverTag.element)
    // Push Prowlarr's indexers out to the linked applications.
    linker.command(prowlarr, "ApplicationIndexerSync")
}
