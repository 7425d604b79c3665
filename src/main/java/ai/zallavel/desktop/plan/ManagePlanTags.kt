package ai.zallavel.desktop.plan

/** Test tags of the Manage Plan page; tests find these parts by tag, never by their copy. */
object ManagePlanTags {
    /** The "You're now on …" status row after a plan change. */
    const val SWITCHED = "planSwitched"

    /** The Manage Subscription button. */
    const val MANAGE_BUTTON = "planManageSubscription"
}
