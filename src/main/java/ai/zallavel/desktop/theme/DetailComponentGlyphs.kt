package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The SF Symbol-style glyphs the detail-screen components draw. */
object DetailComponentGlyphs {
    // Stroke width of the outlined glyphs.
    private const val R = 1.7f

    /**
     * Full circle of radius 9 around the 24-unit viewport centre (12,12), drawn as two half-arcs
     * because an SVG arc whose end equals its start draws nothing.
     */
    private const val CIRCLE = "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0"

    /** SF `play.fill`. */
    val playFill: ImageVector by lazy {
        glyph(
            "play.fill",
            R,
            arrayOf(),
            filled = listOf("M6 4.5v15a1 1 0 0 0 1.5.86l12.5-7.5a1 1 0 0 0 0-1.72L7.5 3.64A1 1 0 0 0 6 4.5z"),
        )
    }

    /** SF `play.circle.fill`. Filled circle (even-odd) with a knocked-out triangle. */
    val playCircleFill: ImageVector by lazy {
        // Circle and triangle share one path, so the even-odd fill leaves the triangle as a hole.
        glyph("play.circle.fill", R, arrayOf(), filled = listOf("$CIRCLE M10 8.5v7l5.5-3.5z"))
    }

    /** SF `arrow.down.circle`. */
    val arrowDownCircle: ImageVector by lazy {
        // Stroked only: the circle is an outline and the shaft and chevron are open lines.
        glyph("arrow.down.circle", R, arrayOf(CIRCLE, "M12 7.5v9", "m8 12.5 4 4 4-4"))
    }

    /** SF `checkmark.circle.fill`. */
    val checkmarkCircleFill: ImageVector by lazy {
        glyph("checkmark.circle.fill", R, arrayOf(), filled = listOf("$CIRCLE M10.6 16.1l-3.4-3.4 1.4-1.4 2 2 4.8-4.8 1.4 1.4z"))
    }

    /** SF `eye.fill`. One even-odd path, so the inner ring is knocked out. */
    val eyeFill: ImageVector by lazy {
        // Even-odd over three nested circles: the outer shape fills, the 3.5 ring is cut out and
        // the 1.5 pupil fills again.
        glyph(
            "eye.fill",
            R,
            arrayOf(),
            filled = listOf(
                "M2.06 12.35a1 1 0 0 1 0-.7 10.75 10.75 0 0 1 19.88 0 1 1 0 0 1 0 .7 10.75 10.75 0 0 1-19.88 0z" +
                    " M15.5 12a3.5 3.5 0 1 0-7 0a3.5 3.5 0 1 0 7 0z" +
                    " M13.5 12a1.5 1.5 0 1 1-3 0a1.5 1.5 0 1 1 3 0z",
            ),
        )
    }

    /** SF `person.fill`. */
    val personFill: ImageVector by lazy {
        // Two separate paths, so head and body are filled independently and never cut each other
        // out.
        glyph(
            "person.fill",
            R,
            arrayOf(),
            filled = listOf(
                "M16 7a4 4 0 1 1-8 0a4 4 0 1 1 8 0z",
                "M4 21v-1a6 6 0 0 1 6-6h4a6 6 0 0 1 6 6v1z",
            ),
        )
    }

    /**
     * [stroke] applies only to [linePaths]; filled paths get no stroke.
     */
    private fun glyph(
        name: String,
        stroke: Float,
        linePaths: Array<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // A 24dp size over a 24×24 viewport maps one path unit to one dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Filled sub-paths first (even-odd, knockouts), then the stroked outline on top.
        filled.forEach { d -> addPathNodes(d).let { b.addPath(it, pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black)) } }
        linePaths.forEach { d ->
            b.addPath(addPathNodes(d), stroke = SolidColor(Color.Black), strokeLineWidth = stroke, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        return b.build()
    }
}
