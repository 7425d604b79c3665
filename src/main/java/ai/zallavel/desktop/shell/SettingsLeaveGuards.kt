package ai.zallavel.desktop.shell

/**
 * Routes every "leave Settings" request through the open pane's navigator, or performs it
 * immediately when no pane is registered.
 */
object SettingsLeaveGuards {
    /** The navigator of the open settings pane, if any. */
    internal var active: SettingsPaneNavigator? = null

    var save: (() -> Unit)? = null

    /** Registers [navigator] as the open pane's; it replaces any earlier one. */
    fun setActive(navigator: SettingsPaneNavigator) {
        active = navigator
    }

    /**
     * Unregisters [navigator] when it is still the active one. Identity-checked, so a pane that
     * has already been replaced never clears its successor.
     */
    fun clearActive(navigator: SettingsPaneNavigator) {
        if (active === navigator) active = null
    }

    /** Leaves now, or hands the leave to the open pane's navigator. */
    fun attemptLeave(leave: () -> Unit) {
        // Read once so the null check and the call see the same navigator.
        val pane = active
        if (pane == null) leave() else pane.attemptLeave(leave)
    }

    /**
     * Pops the open pane one level. Returning false (no open pane, or it is at its root) means the
     * caller's own Back handling may run.
     */
    fun attemptBack(): Boolean {
        val pane = active ?: return false
        // At depth zero there is nothing to pop, so the caller handles Back itself.
        if (pane.depth == 0) return false
        pane.attemptPop()
        return true
    }
}
