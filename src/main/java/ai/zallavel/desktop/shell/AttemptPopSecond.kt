package ai.zallavel.desktop.shell

/** Same pop, for a second call site. */
internal class AttemptPopSecond(private val navigator: SettingsPaneNavigator) : () -> Unit {
    /**
     * Behaves exactly like AttemptPopFirst, also with no depth check.
     */
    override fun invoke() = navigator.attemptPop()
}
