package ai.zallavel.desktop.stack

import kotlin.jvm.internal.Ref

/** Adds the solver to Prowlarr and records the returned tag in [solverTag]. */
internal fun linkSolverTag(
    linker: StackLinker,
    solverTag: Ref.ObjectRef<Int>,
    prowlarr: StackLinker.Running,
    solver: StackLinker.Running,
) {
    // Overwrites any earlier tag; linkIndexers reads it to decide which solver-dependent sites
    // stay.
    solverTag.element = linker.addSolver(prowlarr, solver)
}
