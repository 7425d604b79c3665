package ai.zallavel.desktop.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Push/pop navigation for the settings category pane. */
class SettingsPaneNavigator(private val stack: SnapshotStateList<SettingsPage>) {
    val top: SettingsPage? get() = stack.lastOrNull()
    val depth: Int get() = stack.size

    /** The trailing control for the root (category list) page, held by the
     * host because the root page is not on the stack. Observable, so its
     * renderer recomposes when it changes. */
    var rootTrailing: (@Composable (RowScope) -> Unit)? by mutableStateOf(null)

    fun push(page: SettingsPage) { stack.add(page) }
    /**
     * Does nothing on an empty stack, so an extra pop is harmless.
     */
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    fun clear() { stack.clear() }

    /**
     * Pop the top page. If it has a [LeaveGuard] with unsaved changes, the
     * pop is handed to the guard as its pending action instead of running
     * now. A clean or unguarded page pops immediately.
     */
    fun attemptPop() {
        val guard = top?.leaveGuard
        // A dirty guard only stores the pop; the stack is unchanged until the guard runs pending,
        // which then removes whatever page is on top at that moment.
        if (guard != null && guard.isDirty()) guard.pending = { pop() } else pop()
    }

    /**
     * Leave settings, asking for sign-off first if any page in the stack
     * is dirty.
     *
     * A clean page can sit above a dirty one, so the search covers the whole
     * stack, not just the top page. The topmost dirty page is found, every
     * page above it is dropped, and [leave] becomes that page's guard's
     * pending action. With no dirty page anywhere, [leave] runs immediately.
     */
    fun attemptLeave(leave: () -> Unit) {
        // Pages with no guard count as clean; -1 means no page is dirty.
        val dirtyIndex = stack.indexOfLast { it.leaveGuard?.isDirty() == true }
        if (dirtyIndex < 0) {
            leave(); return
        }
        // Drop every page above the dirty one so it is the page on screen.
        while (stack.size > dirtyIndex + 1) stack.removeAt(stack.lastIndex)
        // The guard now decides whether and when leave runs.
        stack[dirtyIndex].leaveGuard?.pending = leave
    }

}
