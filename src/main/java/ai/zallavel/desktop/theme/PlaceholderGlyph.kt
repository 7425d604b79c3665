package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Stand-in art for an SF-named glyph whose path data the app does not have: one solid disc of
 * radius 8 centred on the 24-unit glyph viewport, so the glyph still shows at its size and tint.
 */
internal fun placeholderGlyph(name: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes("M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z"), fill = SolidColor(MacColors.black))
        .build()
