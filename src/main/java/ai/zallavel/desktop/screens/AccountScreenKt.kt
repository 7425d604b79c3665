package ai.zallavel.desktop.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Placeholder row shown while the plan and household load. */
internal val loadingRow: @Composable ColumnScope.() -> Unit =
    { TextActionRow(Copy.LOADING, false, true, onClick = {}) }
