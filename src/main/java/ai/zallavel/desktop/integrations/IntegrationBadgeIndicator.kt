package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color

/** What the badge shows on top of the icon. */
sealed class IntegrationBadgeIndicator {
    /** A small colored dot. */
    data class Dot(val color: Color) : IntegrationBadgeIndicator()

    /** An indeterminate spinner. */
    data object Spinner : IntegrationBadgeIndicator()
}
