package ai.zallavel.desktop.integrations

import androidx.compose.runtime.Composable

/**
 * Each of these three draws nothing when used as slot content.
 */
internal val integrationsPaneEmptyContent1: @Composable () -> Unit = {
}

internal val integrationsPaneEmptyContent2: @Composable () -> Unit = {
}

internal val integrationsPaneEmptyContent3: @Composable () -> Unit = {
}
