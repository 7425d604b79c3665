package ai.zallavel.desktop.shell

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.net.Tier
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Main-window / settings navigation state.
 *
 * Owns which view is showing (library vs settings), which settings
 * category is selected, and the chrome sheet presented over the content.
 *
 * [cancel] first dismisses the open sheet, then steps out of settings. */
class ShellModel(
    private val store: KeyValueStore,
    private val onboarded: OnboardingRecord = OnboardingRecord.inStore(store),
) {
    var isShowingSettings by mutableStateOf(false); private set

    /** The selected settings category. It starts at the start category. */
    var settingsCategory by mutableStateOf(SettingsCategory.START)

    /** The active chrome sheet, or null. */
    var sheet by mutableStateOf<ShellSheet?>(null)

    var celebrationTier by mutableStateOf<Tier?>(null); private set

    /** The body for the Send Feedback form. Written via [openSendFeedback]. */
    var feedbackDraft by mutableStateOf(""); private set

    val banners = MainWindowBanners()

    val librarySync = LibrarySyncProtection()

    /** First-run onboarding has been completed. Seeded from [onboarded];
     *  see [setOnboardingCompleted]. */
    var hasCompletedOnboarding by mutableStateOf(onboarded.read()); private set

    /** Preview override for onboarding: a forced starting page, or null for
     *  the normal flow. See [previewOnboarding]. */
    var onboardingPreviewPage: Int? by mutableStateOf(null)

    /** Show onboarding starting at the forced [page]. */
    fun previewOnboarding(page: Int) {
        onboardingPreviewPage = page
        // Marking onboarding incomplete is what brings it on screen; this bypasses
        // setOnboardingCompleted, so nothing is persisted.
        hasCompletedOnboarding = false
    }

    /** Show the finished onboarding state without persisting it. */
    fun previewOnboarded() { hasCompletedOnboarding = true }

    /**
     * Set onboarding completion, and persist it unless a preview is active.
     */
    fun setOnboardingCompleted(completed: Boolean) {
        // The in-memory flag is set even during a preview, so the screen still follows the change.
        hasCompletedOnboarding = completed
        // A preview must never write through to the store.
        if (onboardingPreviewPage != null) return
        onboarded.write(completed)
    }

    /**
     * Carries a completed onboarding recorded in the shell's own store ([KEY_ONBOARDED], where the
     * flag is kept when no other [OnboardingRecord] is given) over to [onboarded], so a finished
     * onboarding is not shown again. The store's flag is read once: it is cleared before the
     * carry-over, so a later reset of onboarding stands. A preview is left alone.
     */
    fun restore() {
        if (onboardingPreviewPage != null) return
        if (!OnboardingRecord.inStore(store).read()) return
        // Cleared first: when [onboarded] is this same store, the write below puts the flag back.
        store.edit().remove(KEY_ONBOARDED).commit()
        setOnboardingCompleted(true)
    }

    /** Show the Send Feedback sheet with [draft] as its body. */
    fun openSendFeedback(draft: String = "") {
        // The body is set before the sheet opens so the form shows it from the start.
        feedbackDraft = draft
        sheet = ShellSheet.SendFeedback
    }

    /** Present the celebration sheet for [tier]. */
    fun celebrate(tier: Tier) {
        // The tier is set before the sheet opens so the celebration has its tier on first display.
        celebrationTier = tier
        sheet = ShellSheet.Celebration
    }

    /** Enter settings. A non-null [category] selects it; null keeps the
     *  last selected category. */
    fun openSettings(category: SettingsCategory? = null) {
        if (category != null) settingsCategory = category
        isShowingSettings = true
    }

    /** Step out of settings and reset the category to the start category. */
    fun closeSettings() {
        isShowingSettings = false
        // A later openSettings() without a category therefore lands on START.
        settingsCategory = SettingsCategory.START
    }

    /** Esc. Dismisses the open sheet if there is one; otherwise, while settings
     *  is showing, steps back within settings or leaves it. Returns whether
     *  the key was handled. */
    fun cancel(): Boolean {
        return when {
            // An open sheet takes priority: Esc closes only the sheet and leaves settings as they
            // are.
            sheet != null -> { sheet = null; true }
            // A guarded step back within settings handled the key.
            isShowingSettings && SettingsLeaveGuards.attemptBack() -> true
            // Otherwise leave settings, subject to any dirty leave guard.
            isShowingSettings -> {
                // Returns true even when a dirty guard holds closeSettings back as its pending
                // action.
                SettingsLeaveGuards.attemptLeave { closeSettings() }
                true
            }
            else -> false
        }
    }

    companion object {
        const val PREFERENCES_NAME = "zallavel_shell"
        const val KEY_ONBOARDED = "hasCompletedOnboarding"
    }
}
