package ai.zallavel.desktop.shell

import ai.zallavel.core.net.Tier

/**
 * Pre-staged shell states for headless visual checks, read from `ORGO_SHELL_PREVIEW`.
 *
 * Parts, comma-separated:
 *  • `settings` — open Settings; `settings:<category>` opens it on that category;
 *  • `scroll:<n>` — pane scroll offset, exposed through [settingsScroll];
 *  • `household` — show the household-invites suggestion banner;
 *  • `onboarding` — onboarding preview; `onboarding:<step>` for a later step;
 *  • `onboarded` — mark onboarding as completed;
 *  • `tour` — exposed through [startsTour];
 *  • `librarysync` — open the library-sync review sheet with Radarr and 248 protected items staged;
 *  • `banners` — stage the action-failure, iPhone-request, unreachable-server and library-sync
 *    banners together;
 *  • `shortcuts` / `feedback` / `celebration:<tier>` — open that surface.
 *
 * Everything stages ShellModel state only.
 */
object ShellPreview {
    private const val VARIABLE = "ORGO_SHELL_PREVIEW"

    /**
     * Any non-blank value counts, even one with no recognized part, such as ",".
     */
    val isStaged: Boolean get() = !System.getenv(VARIABLE).isNullOrBlank()

    /** `scroll:<n>` from the staging parts (0 when absent or unparsable). */
    val settingsScroll: Int
        get() {
            // The first `scroll:` part wins; "scroll:120" gives 120, "scroll:x" gives 0.
            val s = parts().firstOrNull { it.startsWith("scroll:") } ?: return 0
            return s.substringAfter(':').toIntOrNull() ?: 0
        }

    val startsTour: Boolean
        get() = parts().contains("tour")

    /**
     * Read fresh on every call; " settings, ,tour" yields ["settings", "tour"].
     */
    private fun parts(): List<String> =
        System.getenv(VARIABLE)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * Applies the recognized tokens to [model].
     */
    fun apply(model: ShellModel) {
        // Parts apply in order, so a later part overrides an earlier one: "shortcuts,feedback"
        // leaves SendFeedback open.
        for (part in parts()) when {
            part.startsWith("onboarding") -> {
                // No colon yields step 0, as does an unparsable step; "onboarding:2" gives 2.
                val step = part.substringAfter(':', "0").toIntOrNull() ?: 0
                model.previewOnboarding(step)
            }
            part == "onboarded" -> model.previewOnboarded()
            part == "household" -> model.banners.suggestsHouseholdInvites = true
            // A bare `settings` (or an unknown category) opens Settings without a category.
            part.startsWith("settings") -> {
                val category = SettingsCategory.entries.firstOrNull {
                    // This is a prefix match, so "settingsX" also lands here and, having no colon,
                    // opens Settings without a category.
                    it.name.equals(part.substringAfter(':', ""), ignoreCase = true)
                }
                model.openSettings(category)
            }
            part == "shortcuts" -> model.sheet = ShellSheet.KeyboardShortcuts
            part == "feedback" -> model.sheet = ShellSheet.SendFeedback
            part.startsWith("celebration") -> {
                // Unknown or missing tiers fall back to Personal.
                val tier = Tier.entries.firstOrNull {
                    it.name.equals(part.substringAfter(':', ""), ignoreCase = true)
                } ?: Tier.Personal
                model.celebrate(tier = tier)
            }
            part == "librarysync" -> {
                model.librarySync.active = true
                model.librarySync.radarr = true
                model.librarySync.protectedItemCount = 248
                model.sheet = ShellSheet.LibrarySyncReview
            }
            part == "banners" -> {
                // Fixed banner content, with the request names run through the real formatter.
                model.banners.actionFailure = "Radarr refused the request: the movie is already in the library."
                model.banners.iosRequests = MainWindowBanners.IOSRequests(
                    2,
                    MainWindowBanners.requestNames(listOf("Dune: Part Two", "Severance"), 3),
                )
                model.banners.unreachableServerNames = "Plex, Radarr"
                // Same library-sync state as `librarysync`, but the sheet is left unchanged.
                model.librarySync.active = true
                model.librarySync.radarr = true
                model.librarySync.protectedItemCount = 248
            }
        }
    }
}
