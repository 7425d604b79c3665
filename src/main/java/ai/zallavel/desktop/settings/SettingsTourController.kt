package ai.zallavel.desktop.settings

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.desktop.shell.SettingsCategory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Drives the one-time guided tour through the settings categories: which step is shown, which
 * category is open for it, and when that step's screen has settled.
 *
 * The class holds Compose snapshot state, because the overlay and the settings pane both read
 * it and have to recompose when it changes.
 *
 * The plan is rebuilt from the live automatic-audio flag on every step, and again whenever
 * [modeChanges] emits while the flag differs from the one the plan was built for.
 */
class SettingsTourController(
    private val store: KeyValueStore,
    private val scope: CoroutineScope,
    private val isAutomatic: () -> Boolean,
    private val openCategory: (SettingsCategory) -> Unit,
    private val showMainWindow: () -> Unit,
    /**
     * Emits whenever the automatic-audio flag may have changed; a running tour is then moved to
     * the step the new plan resolves to.
     */
    modeChanges: Flow<Any> = emptyFlow(),
) {
    /** The step currently shown, or null when the tour is not running. */
    var step by mutableStateOf<SettingsTourStep?>(null)
        private set

    /** The plan the tour follows, rebuilt on every step and when the mode changes. */
    var plan by mutableStateOf(SettingsTourPlan(false))
        private set

    /** The automatic-audio value the current plan was built for. */
    private var planIsAutomatic = false

    /**
     * The step whose screen has actually rendered, or null while one is still loading. Search
     * has to wait for this rather than for [step], which changes the moment the category opens.
     */
    var settled by mutableStateOf<SettingsTourStep?>(null)
        private set
    private var settleJob: Job? = null

    /** A short confirmation shown once the tour finishes or is closed. */
    var toast by mutableStateOf<String?>(null)
        private set

    /**
     * Where each tour target sits, in the settings pane's coordinates. A snapshot map so the
     * overlay recomposes when it changes instead of reading stale positions.
     */
    val anchors = mutableStateMapOf<SettingsTourTarget, Rect>()

    val isActive: Boolean get() = step != null

    /** Whether automatic-audio operation is on right now, read live rather than from the plan. */
    val isAutomaticNow: Boolean get() = isAutomatic()

    private var toastJob: Job? = null

    init {
        // When the live flag flips, rebuild the plan and, if the tour is running, move to the
        // step the new plan resolves the current one to.
        scope.launch {
            modeChanges.collect {
                val now = isAutomatic()
                // Repeated emissions with an unchanged flag leave the plan and step untouched.
                if (now == planIsAutomatic) return@collect
                planIsAutomatic = now
                plan = SettingsTourPlan(now)
                // Only a step that resolves differently is re-entered, so an unaffected step keeps
                // its settled state and timer.
                step?.let { current -> plan.resolve(current).takeIf { it != current }?.let { go(it) } }
            }
        }
    }

    // --- seen flag -------------------------------------------------------------------------

    val hasBeenShown: Boolean get() = store.getString(SHOWN_KEY, null) == TRUE

    /**
     * Starts the tour unless it has already been shown, marking it as shown first.
     * Returns whether this call started it.
     */
    fun claimFirstShowing(): Boolean {
        if (hasBeenShown) return false
        // The seen flag is saved before the tour starts, so a crash or relaunch partway through
        // never shows the tour a second time.
        store.edit().putString(SHOWN_KEY, TRUE).commit()
        start()
        return true
    }

    /** Clears the seen flag so the tour can be shown again. */
    fun forget() {
        store.edit().remove(SHOWN_KEY).commit()
    }

    // --- movement --------------------------------------------------------------------------

    fun start() = go(SettingsTourStep.Welcome)

    /** Follows the primary button: advances to the next step, or ends the tour after the summary. */
    fun primary() {
        val current = step ?: return
        val next = plan.after(current)
        // Summary always ends the tour, even if the plan lists a step after it.
        if (current == SettingsTourStep.Summary || next == null) {
            end("Tour finished. Your settings are saved.")
        } else {
            go(next)
        }
    }

    /** Steps back, and does nothing when that would return to the welcome screen. */
    fun back() {
        val current = step ?: return
        val previous = plan.before(current) ?: return
        // Welcome is never revisited, so Back on the first real step has no effect.
        if (previous != SettingsTourStep.Welcome) go(previous)
    }

    /** The "X" on every screen: leave with whatever the settings already hold. */
    fun dismiss() {
        if (step != null) end("Tour closed. Restart it any time from Troubleshooting.")
    }

    private fun go(next: SettingsTourStep) {
        // Recording the flag here as well stops the modeChanges collector from rebuilding the same
        // plan again.
        planIsAutomatic = isAutomatic()
        plan = SettingsTourPlan(planIsAutomatic)
        // Follow the plan's redirect, so the category opened is the one the step resolves to.
        val resolved = plan.resolve(next)
        // openCategory returns Unit, which is never null, so the elvis branch runs only when the
        // step has no category.
        resolved.category?.let(openCategory)
            ?: if (resolved.isMainWindow) showMainWindow() else Unit
        step = resolved
        // Cancelling the previous timer keeps an earlier step's fallback from firing after the
        // user has moved on.
        settleJob?.cancel()
        settleJob = scope.launch {
            if (resolved.scrollTargets.isEmpty()) {
                // Nothing to scroll to: settle at once, or after a short pause when an earlier
                // step had already settled, so the pane can swap out the old category.
                if (settled != null) delay(150L)
            } else {
                // Give the screen time to load before declaring it settled anyway.
                delay(SETTLE_FALLBACK_MILLIS)
            }
            // Only the step that is still current gets to settle.
            if (step == resolved) settled = resolved
        }
    }

    /**
     * Declares that the screen for [step] has rendered, provided it is still the current step.
     */
    fun settle(step: SettingsTourStep) {
        if (this.step != step) return
        // The screen reported that it rendered, so the fallback timer is no longer needed.
        settleJob?.cancel()
        settled = step
    }

    /** Ends the tour and shows [message] as a short-lived toast. */
    private fun end(message: String) {
        step = null
        settleJob?.cancel()
        // Clearing this means the next start's first step settles without the 150 ms pause.
        settled = null
        toast = message
        // A newer toast cancels the older timer, so that timer cannot clear the newer message
        // early.
        toastJob?.cancel()
        toastJob = scope.launch {
            delay(4_000L)
            toast = null
        }
    }

    companion object {
        /**
         * The store keeps the flag as the string "true". A missing key or any other value counts
         * as not shown.
         */
        const val SHOWN_KEY = "settingsTourShown"
        private const val TRUE = "true"
        /**
         * How long a step with something to scroll to waits before being declared settled
         * anyway.
         */
        private const val SETTLE_FALLBACK_MILLIS = 2_000L
    }
}
