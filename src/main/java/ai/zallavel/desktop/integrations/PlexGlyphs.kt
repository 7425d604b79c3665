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
 * Custom monochrome glyphs defined as [ImageVector]s on a 24×24 viewport,
 * drawn in black so the surrounding Icon can tint them like vector icons.
 */
object PlexGlyphs {
    private const val R = 1.7f   // default stroke weight
    private const val SB = 2.2f  // heavier stroke

    /**
     * Filled shapes are drawn first and strokes over them. The stroke width applies only to paths.
     */
    private fun build(
        name: String,
        stroke: Float,
        paths: List<String>,
        filled: List<String> = emptyList(),
    ): ImageVector = ImageVector.Builder(
        name, 24.dp, 24.dp, 24f, 24f,
    ).apply {
        // With EvenOdd, a subpath nested inside another cuts a hole, so a cutout needs no separate
        // path.
        for (d in filled) addPath(
            pathData = addPathNodes(d),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(MacColors.black),
        )
        for (d in paths) addPath(
            pathData = addPathNodes(d),
            stroke = SolidColor(MacColors.black),
            strokeLineWidth = stroke,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()

    /** play.rectangle.fill — rounded rect with a solid play triangle. */
    val playRectangleFill: ImageVector by lazy {
        // The stroke weight goes unused here because there are no stroked paths.
        build(
            "play.rectangle.fill", R, emptyList(),
            filled = listOf(
                "M4.5 4.5h15a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3h-15a3 3 0 0 1-3-3v-9a3 3 0 0 1 3-3z" +
                    "M9.75 8.6v6.8L15.6 12z",
            ),
        )
    }

    /** number.square.fill — rounded square carrying a "#" mark (EvenOdd negatives). */
    val numberSquareFill: ImageVector by lazy {
        // Under EvenOdd, the "#" outline cuts through the square. The last small subpath fills the
        // hash's centre back in.
        build(
            "number.square.fill", R, emptyList(),
            filled = listOf(
                // Outer rounded square with the glyph strokes punched out (EvenOdd).
                "M6 3h12a3 3 0 0 1 3 3v12a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V6a3 3 0 0 1 3-3z" +
                    "M9.2 7h1.4v2.3h2.8V7h1.4v2.3H17v1.4h-2.2v2.6H17v1.4h-2.2V17h-1.4v-2.3h-2.8V17H9.2" +
                    "v-2.3H7v-1.4h2.2v-2.6H7V9.3h2.2z" +
                    "M10.6 10.7v2.6h2.8v-2.6z",
            ),
        )
    }

    /** arrow.clockwise — open arc with an arrowhead. */
    val arrowClockwise: ImageVector by lazy {
        // The arc and the arrowhead are separate stroked paths at the heavier weight.
        build(
            "arrow.clockwise", SB,
            listOf(
                "M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8",
                "M21 3v5h-5",
            ),
        )
    }

    /** film — filmstrip: outer rounded rect, frame lines and perforation ticks. */
    val film: ImageVector by lazy {
        // This glyph is strokes only. Every line is drawn at the default weight with round caps.
        build(
            "film", R,
            listOf(
                "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M7 3v18", "M17 3v18",
                "M3 12h18",
                "M3 7.5h4", "M3 16.5h4",
                "M17 7.5h4", "M17 16.5h4",
            ),
        )
    }

    /** tv — rounded screen + stand base. */
    val tv: ImageVector by lazy {
        build(
            "tv", R,
            listOf(
                "M4 4.5h16a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z",
                "M8 20.5h8",
            ),
        )
    }

    /** xmark.octagon — stop sign with an X. */
    val xmarkOctagon: ImageVector by lazy {
        build(
            "xmark.octagon", R,
            listOf(
                "M7.86 2h8.28L22 7.86v8.28L16.14 22H7.86L2 16.14V7.86z",
                "m15 9-6 6",
                "m9 9 6 6",
            ),
        )
    }

    /**
     * This draws nothing but still takes up a full 24×24 icon size.
     */
    val blank: ImageVector by lazy { build("blank", R, emptyList(), emptyList()) }
}
