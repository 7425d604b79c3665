package ai.zallavel.desktop.update

/**
 * Same behaviour as UpdatesCardShowReady; both call showReady.
 */
internal class UpdatesCardOpenReady(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() {
        updater.showReady()
    }
}
