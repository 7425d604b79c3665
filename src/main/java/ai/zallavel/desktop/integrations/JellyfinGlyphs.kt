package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Monochrome SF-Symbol-style glyphs used by the Jellyfin integration cards,
 * built as Compose ImageVectors.
 */
object JellyfinGlyphs {
    /**
     * Shared stroke width, in 24-unit viewport coordinates, for every outlined glyph.
     */
    private const val R = 1.7f

    // Filled octagon outline; combined with XMARK_CUT under even-odd fill
    // so the cross is cut out of the octagon.
    private const val OCTAGON =
        "M7.86 2h8.28L22 7.86v8.28L16.14 22H7.86L2 16.14V7.86z"

    /**
     * Appended to OCTAGON as a subpath of the same path; even-odd fill only cuts the cross out
     * when both share one path.
     */
    private const val XMARK_CUT =
        "M14.79 7.79L16.21 9.21L13.41 12L16.21 14.79L14.79 16.21L12 13.41" +
            "L9.21 16.21L7.79 14.79L10.59 12L7.79 9.21L9.21 7.79L12 10.59z"

    // Shield with a checkmark cut out via even-odd fill.
    val checkmarkShieldFill: ImageVector by lazy {
        // Shield and check share one path string, so even-odd fill cuts the check out of the
        // shield.
        build(
            name = "checkmark.shield.fill",
            stroke = R,
            paths = emptyList(),
            filled = listOf(
                "M12 2l8 3.2v6.3c0 4.9-3.4 9.1-8 10.5c-4.6-1.4-8-5.6-8-10.5V5.2z" +
                    "M7.79 12.41L11.02 15.64L16.53 9.79L15.07 8.41L10.98 12.76L9.21 10.99z",
            ),
        )
    }

    /**
     * Each glyph is built once, on first access, and then reused.
     */
    val xmarkOctagonFill: ImageVector by lazy {
        build("xmark.octagon.fill", R, emptyList(), filled = listOf("$OCTAGON$XMARK_CUT"))
    }

    val xmarkOctagon: ImageVector by lazy {
        build(
            name = "xmark.octagon",
            stroke = R,
            paths = listOf(
                "M8.19 2.8h7.62L21.2 8.19v7.62L15.81 21.2H8.19L2.8 15.81V8.19z",
                "M9 9l6 6",
                "M15 9l-6 6",
            ),
        )
    }

    val exclamationTriangle: ImageVector by lazy {
        build(
            name = "exclamationmark.triangle",
            stroke = R,
            paths = listOf(
                "M10.29 3.86L1.82 18a2 2 0 0 0 1.71 3h16.94a2 2 0 0 0 1.71-3" +
                    "L13.71 3.86a2 2 0 0 0-3.42 0z",
                "M12 9v4",
                "M12 17h.01",
            ),
        )
    }

    val playRectangleOnRectangle: ImageVector by lazy {
        build(
            name = "play.rectangle.on.rectangle",
            stroke = R,
            paths = listOf(
                "M8 8h12a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z",
                "M2.5 15V5a2 2 0 0 1 2-2h13",
                "M12.5 11.8v5.4l4.3-2.7z",
            ),
        )
    }

    val clock: ImageVector by lazy {
        build(
            name = "clock",
            stroke = R,
            paths = listOf(
                "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0",
                "M12 7v5l3.5 2",
            ),
        )
    }

    /**
     * Filled paths get no stroke and stroked paths get no fill. All ink is black, which keeps
     * every glyph monochrome.
     */
    private fun build(
        name: String,
        stroke: Float,
        paths: List<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // The viewport matches the 24 dp default size, so path coordinates map one-to-one to dp.
        val b = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Filled shapes are added before stroked ones, so strokes paint on top of fills.
        filled.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        paths.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
