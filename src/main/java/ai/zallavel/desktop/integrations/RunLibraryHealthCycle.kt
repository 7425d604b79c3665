package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.LibraryHealthModel

/**
 * Runs one model cycle, always passing true, and suspends until it returns.
 */
suspend fun runLibraryHealthCycle(model: LibraryHealthModel) {
    model.runCycle(true)
}
