package ai.zallavel.desktop

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.stack.StartupPrograms

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Once onboarding has completed, runs [StartupPrograms.arrangeOnce] on the IO dispatcher and logs
 * any message it returns as a warning.
 */
internal suspend fun arrangeStartup() {
    // Until onboarding completes this does nothing; the flag is read on every call, so a later
    // call can still arrange.
    if (DesktopGraph.settingsStore.hasCompletedOnboarding) {
        val message = withContext(Dispatchers.IO) { StartupPrograms.arrangeOnce(DesktopGraph.settingsStore) }
        if (message != null) AppLogger.warning("[Startup] $message")
    }
}
