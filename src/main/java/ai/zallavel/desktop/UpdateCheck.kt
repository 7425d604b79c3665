package ai.zallavel.desktop

import ai.zallavel.desktop.update.AppUpdater

/**
 * Each call runs an update check with the flag set to true.
 */
internal class UpdateCheck(private val updater: AppUpdater) {
    suspend operator fun invoke() {
        updater.check(true)
    }
}
