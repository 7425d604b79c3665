package ai.zallavel.desktop.settings

import ai.zallavel.core.net.Tier

/** Preview content: either a plain text value or a plan [Tier]. */
private sealed interface PreviewState {
    data class Value(val text: String) : PreviewState
    /**
     * Holds the Tier itself rather than pre-formatted text, unlike Value.
     */
    data class Plan(val tier: Tier) : PreviewState
}
