package ai.zallavel.desktop.update

/**
 * No-argument callback that delegates to unskip on the captured updater.
 */
internal class UpdatesCardUnskip(private val updater: AppUpdater) : () -> Unit {
    override fun invoke() {
        updater.unskip()
    }
}
