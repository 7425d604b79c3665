package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.vector.ImageVector

/** One label/icon/count stat tile. */
data class IntegrationStat(val icon: ImageVector, val count: String?, val label: String)
