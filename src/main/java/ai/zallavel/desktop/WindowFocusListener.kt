package ai.zallavel.desktop

import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.settings.SettingsSeams

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the app's return-to-foreground work each time the window gains focus.
 * Focus loss is ignored.
 */
internal class WindowFocusListener(
    private val seams: SettingsSeams,
    private val household: HouseholdModel,
    private val appScope: CoroutineScope,
) : WindowAdapter() {
    /**
     * Runs on every focus gain. The demo-mode check and household update finish synchronously
     * before the refresh is launched.
     */
    override fun windowGainedFocus(e: WindowEvent) {
        seams.checkDemoModeAutoDisable()
        household.windowFocused()
        // Tells media listeners that the app is active again.
        DesktopGraph.media.appBecameActive.tryEmit(Unit)
        // The refresh runs on the app scope, not on the focus handler.
        appScope.launch { refreshOnFocus() }
    }
}
