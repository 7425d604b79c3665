package ai.zallavel.core.household

import ai.zallavel.core.net.Tier

/**
 * A feature that only some plans include. [lowestTier] is the cheapest plan that has it; every
 * tier ranked at or above it has it too.
 *
 * The gate copy is read by the plan gate: [gateBody] is followed by "You're on the …" for a viewer
 * who can choose a plan, or by [gateMemberNote] / [gateEndedMemberNote] for a household member.
 */
enum class TierCapability(
    val lowestTier: Tier,
    val gateTitle: String,
    val gateBody: String,
) {
    MemberAgeRatings(
        Tier.Household,
        "Age Ratings",
        "Set the highest content rating each member can request.",
    ),
    RequestLimits(
        Tier.Household,
        "Request Limits",
        "Give each member their own daily request limit.",
    ),
    HouseholdInvites(
        Tier.Household,
        "Household Members",
        "Invite the people you live with to share your library and requests.",
    ),
    CuratedLists(
        Tier.Personal,
        "Lists",
        "Your own lists that request new matches every night.",
    ),
    ;

    /** The note a household member sees: only the owner's plan can unlock it. */
    fun gateMemberNote(owner: String?): String =
        "${ownerOrDefault(owner)} can turn this on with the ${lowestTier.planPhrase}."

    /** The note a household member sees once the owner's plan has ended. */
    fun gateEndedMemberNote(owner: String?): String =
        "${owner?.takeIf { it.isNotBlank() }?.let { "$it's" } ?: "Your household's"} plan has ended, " +
            "so this is off until it is renewed."

    private fun ownerOrDefault(owner: String?): String =
        owner?.takeIf { it.isNotBlank() } ?: "Your household owner"
}

/** Extra people a Household plan seats besides its owner, before any seat packs. */
const val includedMemberSeats: Int = 5

/** The tiers offered on the plans page, in the order their cards are drawn (rank order). */
val soldTiers: List<Tier> = listOf(Tier.Free, Tier.Personal, Tier.Household)

/** The tier the plans page highlights and prefers as the upgrade target. */
val recommendedTier: Tier = Tier.Household

/** The plan's name as a title: "Household Plan". */
val Tier.displayName: String get() = "$shortName Plan"

/**
 * The next sold tier above this one, or null on the top tier. Tiers are declared from lowest to
 * highest, so rank is the ordinal.
 */
val Tier.nextUpgradeTier: Tier? get() = soldTiers.firstOrNull { it.ordinal > ordinal }

/** Whether this tier has the household: members, invites and seat packs. */
val Tier.hasHouseholdFeatures: Boolean get() = includes(TierCapability.HouseholdInvites)

/** Whether this tier includes [capability]: it ranks at or above the capability's lowest tier. */
fun Tier.includes(capability: TierCapability): Boolean = ordinal >= capability.lowestTier.ordinal
