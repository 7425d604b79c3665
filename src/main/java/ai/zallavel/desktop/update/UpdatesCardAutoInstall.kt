package ai.zallavel.desktop.update

/**
 * Callback that hands the new auto-install value to the updater.
 */
internal class UpdatesCardAutoInstall(private val updater: AppUpdater) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        updater.setAutoInstall(value)
    }
}
