package ai.zallavel.desktop.integrations

import androidx.compose.runtime.Composable

/**
 * Both lambdas draw the same row; as top-level vals, each is one instance reused across
 * recompositions.
 */
internal val connectionSavedRowContent1: @Composable () -> Unit = {
    ConnectionSavedRow()
}

internal val connectionSavedRowContent2: @Composable () -> Unit = {
    ConnectionSavedRow()
}
