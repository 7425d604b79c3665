package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** SF Symbol glyphs (`list.bullet`, `film`, …) built via [ImageVector.Builder]
 *  from SVG path data: stroked paths plus even-odd filled shapes. */
object MDBListGlyphs {
    /**
     * Each glyph is built once, on first use, and then reused.
     */
    val listBullet: ImageVector by lazy {
        build(
            "list.bullet",
            stroke = R,
            paths = listOf("M9 6h12", "M9 12h12", "M9 18h12"),
            filled = listOf(dot(4.5f, 6f) + dot(4.5f, 12f) + dot(4.5f, 18f)),
        )
    }
    val film: ImageVector by lazy {
        build(
            "film",
            stroke = R,
            paths = listOf(
                "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M7 3v18",
                "M17 3v18",
                "M3 12h18",
                "M3 7.5h4",
                "M3 16.5h4",
                "M17 7.5h4",
                "M17 16.5h4",
            ),
        )
    }
    val tv: ImageVector by lazy {
        build(
            "tv",
            stroke = R,
            paths = listOf(
                "M4 4.5h16a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z",
                "M8 20.5h8",
            ),
        )
    }
    /**
     * With no stroked paths, the clock face is filled and the hands, lying inside it, are cut out
     * by even-odd filling.
     */
    val clockFill: ImageVector by lazy {
        build(
            name = "clock.fill",
            stroke = R,
            paths = emptyList(),
            filled = listOf("M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0zM11.15 6h1.7v5.5l3.75 2.2-.85 1.45-4.6-2.7z"),
        )
    }
    val playTvFill: ImageVector by lazy {
        build(
            name = "play.tv.fill",
            stroke = R,
            paths = emptyList(),
            filled = listOf(
                "M4.5 3h15A2.5 2.5 0 0 1 22 5.5v10a2.5 2.5 0 0 1-2.5 2.5h-15A2.5 2.5 0 0 1 2 15.5v-10A2.5 2.5 0 0 1 4.5 3zM10 7.2v6.6l5.6-3.3z",
                "M7 19.5h10a1 1 0 0 1 0 2H7a1 1 0 0 1 0-2z",
            ),
        )
    }
    val listBulletRectangleFill: ImageVector by lazy {
        build(
            name = "list.bullet.rectangle.fill",
            stroke = R,
            paths = emptyList(),
            filled = listOf(
                "M5 3.5h14a2.5 2.5 0 0 1 2.5 2.5v12a2.5 2.5 0 0 1-2.5 2.5H5A2.5 2.5 0 0 1 2.5 18V6A2.5 2.5 0 0 1 5 3.5z" +
                    dot(7f, 8.5f) + dot(7f, 12f) + dot(7f, 15.5f) +
                    "M10 7.75h7.5v1.5H10zM10 11.25h7.5v1.5H10zM10 14.75h7.5v1.5H10z",
            ),
        )
    }
    /**
     * The two arcs are stroked and the triangular arrowheads are filled.
     */
    val arrowTriangle2Circlepath: ImageVector by lazy {
        build(
            "arrow.triangle.2.circlepath",
            stroke = R,
            paths = listOf("M4.5 12a7.5 7.5 0 0 1 13.3-4.75", "M19.5 12a7.5 7.5 0 0 1-13.3 4.75"),
            filled = listOf("M20.2 4.2v5.6h-5.6z", "M3.8 19.8v-5.6h5.6z"),
        )
    }
    val circle: ImageVector by lazy {
        build(
            "circle",
            stroke = R,
            paths = listOf(
                "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0",
            ),
        )
    }

    /**
     * Shared stroke width in viewport units: 1.7 of 24 is about 7% of the glyph's width.
     */
    private const val R = 1.7f

    /**
     * A circle of radius 1.1 drawn as two half arcs from its left edge. For example, dot(4.5, 6)
     * starts at x 3.4, reaches 5.6, and returns.
     */
    private fun dot(cx: Float, cy: Float): String =
        "M${cx - 1.1f} ${cy}a1.1 1.1 0 1 0 2.2 0a1.1 1.1 0 1 0-2.2 0z"

    private fun build(name: String, stroke: Float, paths: List<String>, filled: List<String> = emptyList()): ImageVector {
        // A 24dp size over a 24x24 viewport, so path coordinates map one to one onto dp.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Fills are added before strokes, so any stroke paints over them.
        filled.forEach { d ->
            builder.addPath(
                pathData = addPathNodes(d),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        paths.forEach { d ->
            builder.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }
}
