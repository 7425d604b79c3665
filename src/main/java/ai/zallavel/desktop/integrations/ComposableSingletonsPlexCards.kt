package ai.zallavel.desktop.integrations

import androidx.compose.runtime.Composable

/**
 * Built once at top level, so this tooltip lambda stays the same instance.
 */
internal val refreshConnectionsTooltipContent: @Composable () -> Unit = {
    IntegrationTooltip("Refresh server connections")
}

internal val plexCardsEmptyContent: @Composable () -> Unit = {
}
