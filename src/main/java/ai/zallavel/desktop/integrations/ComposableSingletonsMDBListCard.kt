package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacGlyphs
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shown when no Radarr or Sonarr server is configured yet.
internal val arrRequiredRowContent: @Composable RowScope.() -> Unit = {
    IntegrationLeadIcon(MacGlyphs.exclamationTriangleFill, IntegrationLeadIconStyle.Warning)
    IntegrationIdentBlock("Radarr or Sonarr Required", "Configure at least one media server above before setting up MDBList sync.", Modifier.weight(1f))
}
