package ai.zallavel.desktop.update

import kotlinx.coroutines.CoroutineScope

internal class UpdatesCardCheckNow(private val updater: AppUpdater) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Always passes true; the receiver scope itself is never used.
        updater.check(true)
    }
}
