package ai.zallavel.desktop.plan

import ai.zallavel.core.household.TierCapability
import ai.zallavel.core.household.includes
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.hub.HubTooltip
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

/**
 * Plan access for gated controls. Default null = unwired, which gates against the free tier.
 * Read via [gatingTier] / [planIncludes] / [PlanGate].
 */
val LocalPlanAccess = staticCompositionLocalOf<PlanAccess?> { null }

private const val SEE_PLANS = "See Plans"

/** The tier to evaluate gates against (falls back to FREE when unwired/loading). */
@Composable
fun gatingTier(): Tier {
    // No access and no loaded standing both gate against the free tier, so a loading state never
    // unlocks a control.
    val access = LocalPlanAccess.current ?: return Tier.Free
    val standing by access.model.standing.collectAsState()
    return standing?.gatingTier ?: Tier.Free
}

/** Whether the current plan includes [capability] (falls back to FREE when unwired/loading). */
@Composable
fun planIncludes(capability: TierCapability): Boolean {
    // Same fallback as gatingTier: free-tier capabilities while unwired or loading.
    val access = LocalPlanAccess.current ?: return Tier.Free.includes(capability)
    val standing by access.model.standing.collectAsState()
    return standing?.includes(capability) ?: Tier.Free.includes(capability)
}

/**
 * Capability-aware gate. Prints the [capability]'s title and body, the lowest-tier price when the
 * viewer can buy, and orients the gate note against [on].
 *
 * The viewer context is read from composition via [gateViewer].
 */
@Composable
fun PlanGate(capability: TierCapability, on: Tier = gatingTier()) =
    PlanGate(capability, on, gateViewer())

/**
 * Renders the gate for an explicit [viewer] (owner-vs-member-vs-ended copy, whether a price line
 * shows, which title appears).
 */
@Composable
fun PlanGate(capability: TierCapability, on: Tier, viewer: GateViewer) {
    val gateTitle = capability.gateTitle
    val gateBody =
        when {
            // Members get the body and the owner note on separate lines, using the ended-plan
            // wording once the household plan has ended. Everyone else gets the current plan
            // phrase appended to the body.
            viewer.isMember -> {
                val who =
                    if (viewer.planEnded) capability.gateEndedMemberNote(viewer.ownerName)
                    else capability.gateMemberNote(viewer.ownerName)
                "${capability.gateBody}\n$who"
            }
            else -> "${capability.gateBody} You're on the ${on.planPhrase}."
        }
    // The price always comes from the capability's lowest tier, which is also where the plans view
    // opens.
    PlanGateBody(
        title = gateTitle,
        note = gateBody,
        price = if (viewer.canBuy) PlanCatalog.gatePrice(capability.lowestTier) else null,
        focus = capability.lowestTier,
        showsPlans = !viewer.isMember,
    )
}

/** Builds the viewer context from the household standing; defaults to a non-member who can buy. */
@Composable
private fun gateViewer(): GateViewer {
    // Unwired or still loading means a non-member who can buy, so the gate shows its price and the
    // "See Plans" row.
    val access = LocalPlanAccess.current ?: return GateViewer(isMember = false, ownerName = null, canBuy = true)
    val standing by access.model.standing.collectAsState()
    val s = standing ?: return GateViewer(isMember = false, ownerName = null, canBuy = true)
    val ent = s.entitlement
    // Either flag is enough to count as a member. Members never get a price line, even when the
    // entitlement allows purchase UI.
    val isMember = s.isHouseholdMember || ent.isHouseholdMember
    return GateViewer(
        isMember = isMember,
        ownerName = ent.householdOwnerName,
        canBuy = ent.purchaseUiAllowed && !isMember,
        planEnded = s.householdPlanEnded,
    )
}

/** Gate with a caller-written note (callers that aren't a [TierCapability]), also viewer-aware. */
@Composable
fun PlanGate(note: String, focus: Tier) =
    PlanGateBody(
        title = null,
        note = note,
        price = null,
        focus = focus,
        showsPlans = !gateViewer().isMember,
    )

@Composable
private fun PlanGateBody(
    title: String?,
    note: String,
    price: String?,
    focus: Tier,
    showsPlans: Boolean,
) {
    val c = Mac.colors
    // Read once here so the click and the accessibility action agree on whether plans can open.
    val access = LocalPlanAccess.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        title?.let {
            Text(it, color = c.primaryText, style = MacType.cardTitle, modifier = Modifier.fillMaxWidth())
        }
        Text(note, color = c.tertiaryText, style = MacType.callout)
        price?.let {
            Text(
                it,
                color = c.tertiaryText,
                style = MacType.callout,
            )
        }
        // A household member sees no "See Plans" affordance, just the note printed above.
        if (showsPlans) {
            // A single row reading "See Plans ›" that opens the plans focused on [focus].
            Column {
                Column(Modifier.padding(bottom = MacTokens.Spacing.base)) {
                    SettingsRowDivider()
                }
                HubTooltip("Compare plans", modifier = Modifier.fillMaxWidth()) {
                    // Remembered so the source survives recomposition. Indication is null, so a
                    // press shows no ripple.
                    val interaction = remember { MutableInteractionSource() }
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    role = Role.Button,
                                    enabled = access != null,
                                ) { access?.openPlans(focus) }
                                .semantics(mergeDescendants = true) {
                                    // The label stays fixed while the state carries the focused
                                    // tier's phrase, so assistive tech can tell gates apart.
                                    contentDescription = SEE_PLANS
                                    stateDescription = focus.planPhrase
                                    onClick(label = "Opens your plans") {
                                        access?.openPlans(focus)
                                        // Returning false when no access is wired reports the
                                        // action as not handled, matching the disabled clickable.
                                        access != null
                                    }
                                }
                                .padding(vertical = MacTokens.Spacing.sm),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(SEE_PLANS, style = MacType.bodySemibold, color = c.primaryText)
                        // The weight pushes the chevron to the trailing edge of the row.
                        Spacer(Modifier.weight(1f).width(MacTokens.Spacing.sm))
                        MacGlyph(MacGlyphs.chevronRight, MacTokens.IconSize.sm, c.primaryText)
                    }
                }
            }
        }
    }
}
