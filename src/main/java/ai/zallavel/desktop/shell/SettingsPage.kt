package ai.zallavel.desktop.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One settings page: a title, its content, and an optional custom header,
 * leave guard and trailing header control.
 */
class SettingsPage(
    val title: String,
    /**
     * Wrap [content] in a vertical scroll.
     */
    val scrolls: Boolean = true,
    /**
     * Optional custom header for the page, handed a no-argument callback.
     * Null for pages that use the default header.
     */
    val header: (@Composable (() -> Unit) -> Unit)? = null,
    /**
     * Navigation guard for this page. Non-null for a page whose settings
     * can be edited away from their saved state; a null guard means leaving
     * the page never needs a save decision. See LeaveGuard.
     */
    val leaveGuard: LeaveGuard? = null,
    /** True when the page renders without the generic settings header. */
    val headerless: Boolean = false,
    val content: @Composable () -> Unit,
) {
    /**
     * The trailing header control. Observable, so the header recomposes
     * when a page updates its trailing.
     */
    var trailing: (@Composable (RowScope) -> Unit)? by mutableStateOf(null)
}
