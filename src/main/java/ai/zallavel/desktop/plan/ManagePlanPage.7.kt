package ai.zallavel.desktop.plan

import ai.zallavel.core.household.displayName
import ai.zallavel.core.net.Entitlement
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.theme.Mac
import androidx.compose.runtime.Composable

/**
 * Status card for a plan bought through the App Store. It can't be changed from here, so this is a
 * read-only status plus a hint pointing to the iPhone's Settings.
 */
@Composable
private fun AppleStatusCard(tier: Tier, entitlement: Entitlement) {
    // renewalDate can yield null, for example when there is no expiry; the card then simply has no
    // renewal row.
    val renewal = renewalDate(entitlement.expiresAt)
    // listOfNotNull drops the null renewal entry, so the card always shows the plan row and shows
    // the renewal row only when a date exists.
    StatusCard(
        glyph = PlanGlyphs.iphone,
        glyphTint = PlanSignal.Blue.textInk(Mac.colors),
        title = "Managed by Apple",
        lead = null,
        rows = listOfNotNull(
            "Plan" to tier.displayName,
            renewal?.let { "Renewal Date" to it },
        ),
        note = "You bought this plan through the App Store, so it changes there.\n" +
            "On your iPhone, open Settings, tap your name, then Subscriptions.",
    )
}

// MARK: - Household member

/**
 * A household member's access — included with the owner's plan.
 */
@Composable
private fun HouseholdMemberCard(tier: Tier, entitlement: Entitlement) {
    val owner = entitlement.householdOwnerName
    // The owner's name may be absent, so fall back to wording that names nobody.
    val lead = if (owner != null) {
        "Included with $owner's household subscription."
    } else {
        "Your access is included with a household subscription."
    }
    StatusCard(
        glyph = PlanGlyphs.person3Fill,
        glyphTint = PlanSwatch.householdTeal,
        title = "Household Plan",
        lead = lead,
        rows = listOf("Plan" to tier.displayName),
        note = "Contact the household owner to make changes to this plan.",
    )
}
