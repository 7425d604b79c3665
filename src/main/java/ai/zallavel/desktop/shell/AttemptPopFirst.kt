package ai.zallavel.desktop.shell

/** Pops the settings pane navigator one level. */
internal class AttemptPopFirst(private val navigator: SettingsPaneNavigator) : () -> Unit {
    /**
     * Calls attemptPop with no depth check, unlike SettingsLeaveGuards.attemptBack.
     */
    override fun invoke() = navigator.attemptPop()
}
