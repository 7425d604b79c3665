package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.PipelineHousehold
import ai.zallavel.desktop.pipeline.PipelineUi

/**
 * "Added by" label built from a stored user id, resolved through the live
 * household roster: "Me" for the viewer, the member's name while they're
 * still a member, and nothing once they leave.
 *
 * The label is only shown when the household has another member.
 */
internal object HouseholdMemberLabel {

    /**
     * Whether the label for [addedByUserId] is shown: the household must have
     * another member, and then either [memberCount] is at least 2 or the id
     * resolves to "Me" or a current co-member.
     * [memberCount] is how many people the caller was handed (may include
     * the viewer).
     */
    fun shows(
        addedByUserId: String?,
        memberCount: Int,
    ): Boolean {
        // A null id never shows, whatever memberCount is.
        if (addedByUserId == null) return false
        // The roster is read on each call, so an id stops resolving once that member leaves.
        val household: PipelineHousehold = PipelineUi.household
        return household.hasOtherMembers &&
            (
                memberCount >= 2 ||
                    addedByUserId == household.userId ||
                    household.knownName(addedByUserId) != null
            )
    }

    /** "Me" for the viewer, a current member's name, or null for a null or unknown id. */
    internal fun displayName(addedByUserId: String?): String? {
        // Returning here lets the when below treat the id as non-null.
        addedByUserId ?: return null
        val household: PipelineHousehold = PipelineUi.household
        return when (
            addedByUserId
        ) {
            // This is checked before knownName, so the viewer always reads "Me" even if the roster
            // also names them.
            household.userId -> "Me"
            else -> household.knownName(addedByUserId)
        }
    }
}
