package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.LibraryHealthModel
import ai.zallavel.core.arr.LibraryHealthRow

/**
 * Hands this one row to the model and suspends until its fix returns.
 */
suspend fun fixLibraryHealthRow(model: LibraryHealthModel, row: LibraryHealthRow) {
    model.fix(row)
}
