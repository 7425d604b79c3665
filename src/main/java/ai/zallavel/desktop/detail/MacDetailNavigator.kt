package ai.zallavel.desktop.detail

import ai.zallavel.desktop.shell.SettingsPaneNavigator

/**
 * Navigation is held as plain lambdas, so callers may supply behaviour other than the pane-backed
 * set from paneOf.
 */
class MacDetailNavigator(
    val push: (MacDetailRoute) -> Unit,
    val pop: () -> Unit,
    val close: () -> Unit,
    val pane: SettingsPaneNavigator,
) {
    companion object {
        /**
         * Navigator backed directly by [pane]: push adds the route's destination to the pane,
         * pop goes back one level and close clears the pane.
         */
        fun paneOf(pane: SettingsPaneNavigator): MacDetailNavigator {
            return MacDetailNavigator(
                push = { route -> pane.push(macDetailDestination(route, pane)) },
                pop = { pane.pop() },
                close = { pane.clear() },
                pane = pane,
            )
        }
    }
}
