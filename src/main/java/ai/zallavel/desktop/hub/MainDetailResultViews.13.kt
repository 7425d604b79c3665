package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.RenamerCoordinator
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.UUID

// Card content of the results area: a tinted header with a divider on top,
// and a weighted box below that hosts the result rows.
@Composable
private fun BoxScope.ResultsAreaContent(
    colors: MacPalette,
    scroll: ScrollState,
    coordinator: RenamerCoordinator,
    hub: HubSettings,
    onOpenSettings: () -> Unit,
    shared: Pair<*, *>,
    items: List<*>,
    lastId: UUID,
    onRowClick: () -> Unit,
    selected: State<*>,
) {
    Column(Modifier.fillMaxSize()) {
        // The tint sits on this inner column, so it covers only the header and its divider, not
        // the rows below.
        Column(Modifier.background(HubColors.headerBackground(colors))) {
            ResultsHeaderView(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HubTokens.Dimension.headerHeight),
            )
            // Kept inside the tinted column, so the divider stays directly under the header.
            HorizontalDivider(thickness = MacTokens.Border.thin, color = colors.cardBorder)
        }
        // The weight gives the box all height left after the header, so the body never pushes the
        // header out. BottomCenter anchors children to the bottom edge whenever they are shorter
        // than the box.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
            resultsAreaBody(scroll, coordinator, hub, onOpenSettings, shared, items, lastId, onRowClick, selected)
        }
    }
}
