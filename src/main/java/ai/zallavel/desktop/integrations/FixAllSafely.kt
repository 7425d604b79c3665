package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.LibraryHealthModel

/**
 * Hands the whole list to the model's safe fix pass and suspends until done.
 */
suspend fun fixAllSafely(model: LibraryHealthModel) {
    model.fixAllSafe()
}
