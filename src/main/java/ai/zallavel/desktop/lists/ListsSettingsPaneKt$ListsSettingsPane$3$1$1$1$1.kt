package ai.zallavel.desktop.lists

import ai.zallavel.desktop.shell.SettingsPaneNavigator

/** Callable wrapper that runs the settings pane's push-new step. */
internal class FirstPushNewAction(
    private val navigator: SettingsPaneNavigator,
    private val deps: ListsDeps,
) : () -> Unit {
    /**
     * This takes no arguments, so it fits any () -> Unit callback slot.
     */
    override operator fun invoke() {
        pushNew(navigator, deps)
    }
}
