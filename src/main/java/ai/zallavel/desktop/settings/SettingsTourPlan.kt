package ai.zallavel.desktop.settings

/**
 * Planning decisions for the tour, kept free of any rendering.
 */
class SettingsTourPlan(isAutomatic: Boolean) {
    /**
     * Keeps enum declaration order. Only WatchFolders is ever dropped, and only in manual mode.
     */
    val steps: List<SettingsTourStep> =
        SettingsTourStep.entries.filterNot { it == SettingsTourStep.WatchFolders && !isAutomatic }

    val spotlightSteps: List<SettingsTourStep>
        get() = steps.filter { it.isSpotlight }

    /** Recap lines for the summary, in tour order, grouped by area. */
    val recapLines: List<String>
        get() = spotlightSteps
            .fold(mutableListOf<Pair<String, MutableList<String>>>()) { acc, step ->
                val last = acc.lastOrNull()
                // Only adjacent steps merge, so a group that came back later would get a second
                // line. Home and ImportFiles give "**Home:** the file list, adding files".
                if (last != null && last.first == step.recapGroup) {
                    last.second += step.recapTitle
                } else {
                    acc += step.recapGroup to mutableListOf(step.recapTitle)
                }
                acc
            }
            .map { (group, titles) -> "**$group:** ${titles.joinToString(", ")}" }

    /** The position chip for [step], absent for the framing screen and the close. */
    fun progress(step: SettingsTourStep): Pair<Int, Int>? {
        val index = spotlightSteps.indexOf(step)
        // One-based. In automatic mode Home gives 1 of 13; manual mode has 12 spotlight steps.
        return if (index < 0) null else (index + 1) to spotlightSteps.size
    }

    /**
     * Resolving first lets a step hidden from this plan still find a neighbour. Summary is last,
     * so it gets null.
     */
    fun after(step: SettingsTourStep): SettingsTourStep? =
        steps.getOrNull(steps.indexOf(resolve(step)) + 1)

    fun before(step: SettingsTourStep): SettingsTourStep? {
        val index = steps.indexOf(resolve(step))
        return if (index > 0) steps[index - 1] else null
    }

    /** Snaps a step that is not part of this plan to the next visible one, or to the close. */
    fun resolve(step: SettingsTourStep): SettingsTourStep = when {
        // A hidden step maps to the first later entry that is shown. In manual mode WatchFolders
        // becomes MovieTemplate.
        step in steps -> step
        else -> SettingsTourStep.entries.drop(step.ordinal).firstOrNull { it in steps }
            ?: SettingsTourStep.Summary
    }

    /**
     * The last step before Summary reads Finish, which is LaunchAtLogin in either mode.
     */
    fun primaryLabel(step: SettingsTourStep): String = when (step) {
        SettingsTourStep.Welcome -> "Start the tour"
        SettingsTourStep.Summary -> "Done"
        else -> if (after(step) == SettingsTourStep.Summary) "Finish" else "Next"
    }

    /**
     * Null for Summary, so the close offers no dismiss action.
     */
    fun dismissLabel(step: SettingsTourStep): String? = when (step) {
        SettingsTourStep.Welcome -> "Not now"
        SettingsTourStep.Summary -> null
        else -> "Skip tour"
    }

    /** Back is offered only when there is an earlier step other than the framing screen. */
    fun offersBack(step: SettingsTourStep): Boolean =
        before(step).let { it != null && it != SettingsTourStep.Welcome }
}
