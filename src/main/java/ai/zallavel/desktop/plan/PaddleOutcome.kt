package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier

/**
 * What came of asking Paddle to do something.
 */
sealed interface PaddleOutcome {
    /** The checkout page opened in the browser. */
    data object Opened : PaddleOutcome

    /** The household's plan changed to the given tier. */
    data class Changed(val tier: Tier) : PaddleOutcome

    /** Paddle declined, with the reason to show. */
    data class Declined(val reason: String) : PaddleOutcome

    /** Checkout is not available on this platform. */
    data object NotAvailable : PaddleOutcome

    /** The checkout did not open, with the reason why. */
    data class Failed(val reason: String) : PaddleOutcome
}
