package ai.zallavel.desktop.integrations

import androidx.compose.ui.graphics.Color

/** State of a per-integration content row. */
sealed class IntegrationContentRowStyle {
    /** Row is populated and fine. */
    data object Filled : IntegrationContentRowStyle()

    /** Connected but the data set came back empty. */
    data object Empty : IntegrationContentRowStyle()

    /** Required setting still missing, shown in the given color. */
    data class Needed(val color: Color) : IntegrationContentRowStyle()

    /** Non-fatal warning. */
    data object Warning : IntegrationContentRowStyle()

    /** Fatal error. */
    data object Error : IntegrationContentRowStyle()
}
