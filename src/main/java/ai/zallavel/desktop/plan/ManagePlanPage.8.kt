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
