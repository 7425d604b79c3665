package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier

/** Display prices and product IDs for the plan tiers. */
object PlanCatalog {
    const val NOT_AVAILABLE =
        "Buying a plan on Windows is not available right now. Your plan, and anything you change on another device, shows here."

    /**
     * There is no else branch, so a new Tier stops this compiling until it gets a price.
     */
    fun priceLabel(tier: Tier): String = when (tier) {
        Tier.Free -> "Free"
        Tier.Personal -> "\$3.99/mo"
        Tier.Household -> "\$7.99/mo"
    }

    /** What a year costs, or null where there is no annual rate to show. */
    fun annualPriceLabel(tier: Tier): String? = when (tier) {
        Tier.Free -> null
        Tier.Personal -> "\$34.99/yr"
        Tier.Household -> "\$69.99/yr"
    }

    /**
     * The price line a gate prints when it says what it costs.
     *
     * Both prices where there is an annual to show, null where there is not.
     */
    fun gatePrice(tier: Tier): String? {
        // Free has no annual label, so it gets no gate price.
        val year = annualPriceLabel(tier) ?: return null
        // For Personal this ends "is $3.99/mo or $34.99/yr."
        return "${tier.shortName} is ${priceLabel(tier)} or $year."
    }

    /** null for Free, which has no product. */
    fun productId(tier: Tier, billing: PlanBilling): String? = when (tier) {
        Tier.Free -> null
        else -> "com.zallavel.sub.${tier.wire.lowercase()}.${
            if (billing == PlanBilling.Annual) "annual" else "monthly"
        }"
    }
}
