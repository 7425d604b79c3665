package ai.zallavel.desktop.plan

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import kotlin.Pair

/**
 * The "Manage Your Plan" page.
 *
 * The sections render in order: overview → usage → paywall → subscription status (paid
 * plans only) → "Managed on the Web Dashboard". The first three get a section header; the
 * two status cards do not.
 *
 * @param plan                    the resolved [SubscriptionPlan].
 * @param usage                   the resolved [SubscriptionUsage].
 * @param transactionManager      the caller-owned [SubscriptionTransactionManager] state holder.
 * @param onChooseTier            invoked when the paywall "Upgrade Account" tile is tapped.
 * @param onTierProductsLoading   load hook for the paywall's price read.
 * @param modifier                the scroll surface's modifier.
 */
@Composable
fun ManagePlanPage(
    plan: SubscriptionPlan,
    usage: SubscriptionUsage,
    transactionManager: SubscriptionTransactionManager,
    onChooseTier: (Int) -> Unit,
    onTierProductsLoading: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it rather than staying as a fixed inset.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MacTokens.Spacing.lg, vertical = MacTokens.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xl),
    ) {
        // ── 1. Plan overview ──────────────────────────────────────────────
        Section(icon = MacIcons.Plan, title = "Overview") {
            PlanOverviewSection(plan = plan, usage = usage)
        }

        // ── 2. Usage & limits ─────────────────────────────────────────────
        Section(icon = MacIcons.Usage, title = "Usage & Limits") {
            UsageLimitsSection(usage = usage)
        }

        // ── 3. Price / paywall ────────────────────────────────────────────
        Section(icon = MacIcons.Upgrade, title = "Upgrade Account") {
            // The paywall gets the caller's transactionManager and both callbacks unchanged, so
            // tier choice and product loading stay with the caller.
            SubscriptionPaywallContent(
                plan = plan,
                usage = usage,
                transactionManager = transactionManager,
                onChooseTier = onChooseTier,
                onTierProductsLoading = onTierProductsLoading,
            )
        }

        // ── 4. Subscription status — hidden for the free plan ─────────────
        if (plan != SubscriptionPlan.Free) {
            // Shown for every plan other than SubscriptionPlan.Free, so only the Free plan skips
            // this card.
            StatusCard(
                glyph = MacIcons.CheckCircle,
                glyphTint = Mac.success,
                title = "Subscription Active",
                lead = "Your subscription is active and in good standing.",
                rows = buildList {
                    add("Plan" to plan.planName)
                    // The ID row appears only when the plan carries subscriptionInfo; otherwise
                    // this card lists just the plan name.
                    plan.subscriptionInfo?.let { add("ID" to it.productId) }
                },
                note = "Manage your subscription through the App Store on your mobile device.",
            )
        }

        // ── 5. Manage on the web dashboard ────────────────────────────────
        StatusCard(
            glyph = MacIcons.Manage,
            glyphTint = Mac.link,
            title = "Managed on the Web Dashboard",
            lead = null,
            rows = listOf(
                "Billing" to "Subscriptions are managed on the web.",
                "Stripe ID" to (usage.stripeId ?: "Not available"),
            ),
            note = "To change your subscription, update your payment method, or view invoices, go to your web dashboard — your subscription is shared across desktop, mobile, and web.",
        )
    }
}

/**
 * A full-width status card without a section header: a leading tinted glyph + title, an
 * optional one-line lead, a group of label→value rows, then a closing note.
 */
@Composable
private fun StatusCard(
    glyph: ImageVector,
    glyphTint: Color,
    title: String,
    lead: String?,
    rows: List<Pair<String, String>>,
    note: String,
) {
    // Read once so the card background and every ink shade below use the same palette.
    val colors = Mac.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .managePlanCard(colors)
            .padding(MacTokens.Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.base),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.smPlus)) {
            MacGlyph(glyph, size = MacTokens.IconSize.row, tint = glyphTint)
            Text(text = title, style = PlanType.planName, color = PlanSurface.ink(colors))
        }

        // A null lead leaves no Text at all, so the outer spacing adds no gap for it.
        if (lead != null) {
            Text(text = lead, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.8f))
        }

        // Label → value rows.
        Column(verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm)) {
            // An empty list still leaves this zero-height Column in place, so the outer spacing
            // appears on both sides of it.
            rows.forEach { (label, value) ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The label takes all leftover width through weight(1f), which pushes each
                    // value to the trailing edge at its own natural width.
                    Text(text = label, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.6f), modifier = Modifier.weight(1f))
                    Text(text = value, style = PlanType.subheadline.copy(fontWeight = FontWeight.Medium), color = PlanSurface.ink(colors))
                }
            }
        }

        // The note uses the same 0.8 ink shade as the lead, which keeps both lighter than the
        // title and the values.
        Text(text = note, style = PlanType.subheadline, color = PlanSurface.ink(colors, 0.8f))
    }
}
