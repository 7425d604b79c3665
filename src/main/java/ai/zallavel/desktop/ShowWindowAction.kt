package ai.zallavel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

/**
 * Action that shows the window again through [showWindow], using the given window state and
 * visibility flag.
 */
internal fun showWindowAction(
    windowState: WindowState,
    visible: MutableState<Boolean>,
): () -> Unit = { showWindow(windowState, visible) }
