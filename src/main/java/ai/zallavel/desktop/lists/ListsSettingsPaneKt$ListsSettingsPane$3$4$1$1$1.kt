package ai.zallavel.desktop.lists

import ai.zallavel.desktop.shell.SettingsPaneNavigator

/** Callable wrapper that runs the settings pane's push-new step. */
internal class SecondPushNewAction(
    private val navigator: SettingsPaneNavigator,
    private val deps: ListsDeps,
) : () -> Unit {
    /**
     * Same step as FirstPushNewAction; both call ListsSettingsPanePushNew.
     */
    override operator fun invoke() {
        pushNew(navigator, deps)
    }
}
