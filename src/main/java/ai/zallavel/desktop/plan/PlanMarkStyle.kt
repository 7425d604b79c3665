package ai.zallavel.desktop.plan

import androidx.compose.ui.graphics.Color

/** Colours for a [PlanMark]. */
internal data class PlanMarkStyle(
    val fill: Color,
    val text: Color,
    val border: Color,
)
