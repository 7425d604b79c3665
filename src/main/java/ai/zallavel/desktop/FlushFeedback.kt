package ai.zallavel.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads [DesktopGraph.feedbackOutbox] on the IO dispatcher, so its first access happens off the
 * UI thread.
 */
internal suspend fun flushFeedback() = withContext<Unit>(Dispatchers.IO) { DesktopGraph.feedbackOutbox }
