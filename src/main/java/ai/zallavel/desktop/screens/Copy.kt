package ai.zallavel.desktop.screens

/**
 * User-facing strings for the account screen, kept in one place.
 */
object Copy {
    const val TITLE = "Account"

    const val PLAN = "Plan"
    const val CURRENT_PLAN = "Current plan"
    /** Points the user to the mobile apps to change a plan. */
    const val PLAN_UPGRADE = "Change your plan in the ZallaVel app on iPhone or Android."
    /** Note for a granted plan: nothing is owed for it. */
    const val PLAN_GRANTED = "Given by ZallaVel: nothing to pay"

    const val HOUSEHOLD = "Household"
    const val MEMBERS = "Members"
    const val YOU = "You"
    const val OWNER = "Owner"
    const val MEMBER = "Member"
    /** Shown for a household with no name set. */
    const val UNNAMED = "No name set"
    const val JUST_YOU = "Just you"
    /**
     * Like PLAN_UPGRADE, this sends the user to the mobile apps, so keep the two wordings
     * consistent.
     */
    const val MEMBERS_FOOTER = "Members join from the ZallaVel app on iPhone or Android."

    /**
     * Shown by loadingRow in AccountScreenKt. The text ends in a single ellipsis character, not
     * three dots.
     */
    const val LOADING = "Loading your plan and household…"
    const val RETRY = "Try again"

    /**
     * Caption for a plan included with someone else's plan: names the owner
     * when known, otherwise falls back to the household.
     */
    fun planIncluded(owner: String?): String =
        if (owner != null) "Included with $owner's plan" else "Included with your household's plan"
}
