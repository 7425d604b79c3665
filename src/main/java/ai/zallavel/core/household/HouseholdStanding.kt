package ai.zallavel.core.household

import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.HouseholdInfo
import ai.zallavel.core.net.Tier

/**
 * Where a signed-in account stands: its plan ([entitlement]) read together with its
 * [household]. Everything the plan card, the gates and the household page decide about tiers,
 * membership and seats is worked out here from those two reads.
 */
data class HouseholdStanding(
    val entitlement: Entitlement,
    val household: HouseholdInfo,
) {
    /** The tier the account is on, as the plan read reported it. */
    val currentTier: Tier get() = entitlement.tier

    /** True when this account joined someone else's household (it is not the owner). */
    val isHouseholdMember: Boolean get() = household.isMember()

    /** True unless this account is a member of someone else's household. */
    val isHouseholdOwner: Boolean get() = !isHouseholdMember

    /** The owner's user id from the roster, or null when the roster names no owner. */
    val ownerUserId: String? get() = household.members.firstOrNull { it.isOwner }?.userId

    /**
     * A member whose tier no longer carries the household: the plan they shared through the
     * owner has ended while they are still on the roster.
     */
    val householdPlanEnded: Boolean get() = isHouseholdMember && !currentTier.hasHouseholdFeatures

    /** The tier gated controls are checked against. */
    val gatingTier: Tier get() = currentTier

    /** Whether the plan this account stands on includes [capability]. */
    fun includes(capability: TierCapability): Boolean = gatingTier.includes(capability)

    /** Whether members can be invited on this plan. */
    val canCreateInvite: Boolean get() = includes(TierCapability.HouseholdInvites)

    /** Seats the plan itself brings: the household's included seats, none below it. */
    val includedMemberSeats: Int
        get() = if (currentTier.hasHouseholdFeatures) ai.zallavel.core.household.includedMemberSeats else 0

    /** Seats added with seat packs. */
    val purchasedMemberSeats: Int get() = entitlement.purchasedMemberSeats

    /** Every seat for people other than the owner. */
    val totalMemberSeats: Int get() = includedMemberSeats + purchasedMemberSeats

    /** Seats neither taken by a member nor held by a live invite; never below zero. */
    val openMemberSeats: Int
        get() = (totalMemberSeats - household.otherMembers.size - household.liveInvites.size).coerceAtLeast(0)

    /** "2 of 5 seats in use": the members besides the owner against [totalMemberSeats]. */
    val seatSummary: String get() = "${household.otherMembers.size} of $totalMemberSeats seats in use"
}

/**
 * Whether this standing includes [capability]. With no standing yet (signed out or still
 * loading) it answers as the Free tier does, so a loading state never unlocks a control.
 */
fun HouseholdStanding?.allows(capability: TierCapability): Boolean =
    (this?.gatingTier ?: Tier.Free).includes(capability)
