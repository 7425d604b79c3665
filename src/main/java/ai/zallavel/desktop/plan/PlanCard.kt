package ai.zallavel.desktop.plan

import ai.zallavel.core.household.HouseholdStanding
import ai.zallavel.core.household.displayName
import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.components.SettingsRowDivider
import ai.zallavel.desktop.household.HouseholdModel
import ai.zallavel.desktop.household.pushHousehold
import ai.zallavel.desktop.settings.SettingsCardTitle
import ai.zallavel.desktop.shell.SettingsPaneNavigator
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

private const val SUBSCRIPTION = "Subscription"

private const val SUBSCRIPTION_DETAIL = "Manage or restore your subscription"

private const val MEMBERS = "Members"

/** Title of the plan card. */
const val PLAN_TITLE = "Your Plan"

/**
 * Settings ▸ Your Plan: the tier summary card with its footer and the links
 * into the household and subscription panes.
 */
@Composable
fun PlanCard(
    standing: HouseholdStanding,
    model: HouseholdModel,
    navigator: SettingsPaneNavigator,
) {
    val entitlement = standing.entitlement
    val tier = standing.currentTier
    // Keyed on Unit, so this runs once when the card enters composition. It does not run again on
    // recomposition or when standing, model or navigator change.
    LaunchedEffect(Unit) { PlanPreview.apply(navigator, model) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            SettingsCardTitle(PLAN_TITLE, PlanGlyphs.creditcardFill) {
                Text(
                    tier.shortName,
                    style = MacType.body,
                    color = Mac.colors.secondaryText,
                )
            }
        }

        // A null footer drops both the divider and the row, so no stray divider sits above
        // nothing.
        PlanCardFooter.of(entitlement, tier)?.let { footer ->
            SettingsRowDivider()
            // The upgrade row passes its target tier, while the Subscription link below passes
            // null.
            FooterRow(footer) { target -> pushManagePlan(navigator, model, target) }
        }

        // The subscription link only shows where purchases are allowed and
        // the current tier is a paid one.
        SettingsRowDivider()
        LinkRow(
            icon = MacGlyphs.person2Fill,
            title = MEMBERS,
            detail = householdDetail(standing),
            hint = "Opens your household",
        ) { navigator.pushHousehold(model) }
        if (entitlement.purchaseUiAllowed && tier != Tier.Free) {
            SettingsRowDivider()
            LinkRow(
                icon = PlanGlyphs.manageCircleFill,
                title = SUBSCRIPTION,
                detail = SUBSCRIPTION_DETAIL,
                hint = "Opens your plans",
            ) { pushManagePlan(navigator, model, null) }
        }
    }
}

/**
 * The Household row's detail line: the seat summary for an owner who can
 * invite, otherwise a description of what the household pane offers.
 */
fun householdDetail(standing: HouseholdStanding): String = when {
    // Order matters. Only an owner who can invite sees the seat summary; a non-owner who can
    // invite gets the invite text, and an owner who cannot invite falls through to "Household
    // settings".
    standing.isHouseholdOwner && standing.canCreateInvite -> standing.seatSummary
    standing.canCreateInvite -> "Invites and household settings"
    else -> "Household settings"
}

/** What the upgrade row promises for the given target tier. */
fun upgradePitch(next: Tier): String = when (next) {
    // Free and Personal share one pitch. This when has no else, so a new Tier value will not
    // compile until it is handled here.
    Tier.Free, Tier.Personal ->
        "The iPhone app, alerts when a release lands, and new files sorted for you"
    Tier.Household -> "Invite your household and set an age rating for each member"
}

@Composable
private fun FooterRow(footer: PlanCardFooter, onUpgrade: (Tier) -> Unit) {
    // Upgrade and HouseholdPlan carry data and are matched with is; the other footers are single
    // objects matched by identity.
    when (footer) {
        is PlanCardFooter.Upgrade -> LinkRow(
            icon = PlanGlyphs.arrowUpCircleFill,
            title = "Upgrade to " + footer.next.displayName,
            detail = upgradePitch(footer.next),
            hint = "Opens your plans",
        ) { onUpgrade(footer.next) }
        PlanCardFooter.ManagedOnWindows -> NoteRow(PlanGlyphs.desktopcomputer, "Managed on Windows PC")
        PlanCardFooter.ManagedByApple -> NoteRow(PlanGlyphs.iphone, "Managed by Apple")
        is PlanCardFooter.HouseholdPlan -> NoteRow(
            PlanGlyphs.personFillCheckmark,
            PlanCardFooter.includedLine(footer.owner),
        )
        PlanCardFooter.Granted -> NoteRow(
            PlanGlyphs.giftFill,
            "Provided by ZallaVel at no charge, nothing to renew or manage",
        )
    }
}

/** Fixed-width lead column so the row glyphs line up. */
@Composable
private fun IconColumn(icon: ImageVector) {
    // The fixed width keeps titles and notes in NoteRow and LinkRow starting at the same x,
    // whatever the glyph's own width.
    Box(
        modifier = Modifier.width(MacTokens.Settings.cardIconColumn),
        contentAlignment = Alignment.CenterStart,
    ) {
        MacGlyph(icon, size = MacTokens.IconSize.base, tint = Mac.colors.primaryText)
    }
}

@Composable
private fun FooterText(text: String) {
    Text(text, style = MacType.subheadline, color = Mac.colors.secondaryText)
}

/** A glyph beside a line of explanatory text, not clickable. */
@Composable
private fun NoteRow(icon: ImageVector, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        IconColumn(icon)
        FooterText(text)
    }
}

/** A whole-row button with title, detail and a trailing chevron. */
@Composable
private fun LinkRow(
    icon: ImageVector,
    title: String,
    detail: String,
    hint: String,
    onClick: () -> Unit,
) {
    val colors = Mac.colors
    // Remembered so the same source survives recomposition; with indication null, pressing shows
    // no highlight.
    val clicks = remember { MutableInteractionSource() }
    // mergeDescendants makes a screen reader announce the whole row as one button. For example,
    // the row reads "Subscription" with the state "Manage or restore your subscription. Opens your
    // plans".
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = clicks,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                contentDescription = title
                stateDescription = "$detail. $hint"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
    ) {
        IconColumn(icon)
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs)) {
            Text(title, style = MacType.bodySemibold, color = colors.primaryText)
            FooterText(detail)
        }
        // The weighted spacer takes the leftover width, which pushes the chevron to the trailing
        // edge; this relies on the row's fillMaxWidth.
        Spacer(Modifier.weight(1f))
        MacGlyph(MacGlyphs.chevronRight, size = MacTokens.IconSize.xs, tint = colors.tertiaryText)
    }
}
