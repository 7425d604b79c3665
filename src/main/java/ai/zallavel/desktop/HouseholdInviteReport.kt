package ai.zallavel.desktop

/**
 * Reports that a household invite was created.
 */
internal class HouseholdInviteReport {
    /**
     * Always reports the "created" event and carries no details of the invite.
     */
    suspend operator fun invoke() {
        DesktopGraph.analytics.reportHouseholdInviteEvent("created")
    }
}
