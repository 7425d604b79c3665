package ai.zallavel.desktop.update

/**
 * No-argument callback; does the same as UpdatesCardOpenReady.
 */
internal class UpdatesCardShowReady(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() {
        updater.showReady()
    }
}
