package ai.zallavel.desktop.requests

import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Programmatic SF Symbol replacements, drawn as black vectors on a 24x24 viewport.
 */
object RequestsGlyphs {
    /**
     * Stroke width in viewport units, 1.7 of the 24-unit grid.
     */
    private const val R = 1.7f
    /**
     * A full circle of radius 9 about (12,12), drawn as two half arcs because a single SVG arc
     * whose start and end points coincide draws nothing.
     */
    private const val CIRCLE = "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0"

    val bookmarkSlash by lazy {
        glyph("bookmark.slash", R, arrayOf(
            "M18 18V5a2 2 0 0 0-2-2H8.5",
            "M6 6.5V21l6-4 4.5 3",
            "m3 3 18 18",
        ))
    }

    val line3HorizontalDecreaseCircle by lazy {
        glyph("line.3.horizontal.decrease.circle", R, arrayOf(
            CIRCLE,
            "M7.5 9h9",
            "M9.5 12.5h5",
            "M11 16h2",
        ))
    }

    val plusCircleFill by lazy {
        // Even-odd fill makes the plus, which lies inside the circle, a hole rather than solid.
        glyph(
            "plus.circle.fill", R, emptyArray(),
            filled = listOf("M22 12a10 10 0 1 1-20 0a10 10 0 1 1 20 0zM11 7v4H7v2h4v4h2v-4h4v-2h-4V7z"),
        )
    }

    /**
     * The exclamation dot is a 0.01-long segment; round caps widen it into a dot as wide as the
     * stroke.
     */
    val exclamationmarkIcloud by lazy {
        glyph("exclamationmark.icloud", R, arrayOf(
            "M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z",
            "M11 10v3.5",
            "M11 16.5h.01",
        ))
    }

    val person2 by lazy {
        glyph("person.2", R, arrayOf(
            "M9 4a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z",
            "M2.5 20c0-3.6 2.9-6 6.5-6s6.5 2.4 6.5 6",
            "M16 4.3a3.3 3.3 0 0 1 0 6.4",
            "M18 14.2c2.1.6 3.5 2.6 3.5 5.8",
        ))
    }

    val personFill by lazy {
        glyph(
            "person.fill", R, emptyArray(),
            filled = listOf(
                "M12 3a4 4 0 1 1 0 8a4 4 0 1 1 0-8z",
                "M4 20c0-3.9 3.6-7 8-7s8 3.1 8 7a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1z",
            ),
        )
    }

    val bellSlash by lazy {
        glyph("bell.slash", R, arrayOf(
            "M10.3 21a1.94 1.94 0 0 0 3.4 0",
            "M17 17H4a1 1 0 0 1-.74-1.67C4.59 13.96 6 12.5 6 8a6 6 0 0 1 .5-2.4",
            "M9 2.7A6 6 0 0 1 18 8c0 2.5.4 4.1 1 5.3",
            "m2 2 20 20",
        ))
    }

    /** Filled paths use even-odd fill; stroked paths use round caps and joins. */
    private fun glyph(
        name: String,
        stroke: Float,
        paths: Array<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // A 24dp size over a 24-unit viewport maps one path unit to one dp at natural size.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Fills are added before strokes so any stroke paints over them.
        filled.forEach { d ->
            b.addPath(
                addPathNodes(d),
                fill = SolidColor(MacColors.black),
                pathFillType = PathFillType.EvenOdd,
            )
        }
        paths.forEach { d ->
            b.addPath(
                addPathNodes(d),
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
