package ai.zallavel.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends the caller while block runs on Dispatchers.IO, then returns its result or rethrows its
 * exception.
 */
suspend fun <T> AccountModel.io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
