package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * SF Symbols style glyphs drawn on a 24-unit-high viewport. Outline paths are
 * stroked at [R] with round caps and joins; filled paths use an even-odd fill.
 */
object HubSheetGlyphs {
    /**
     * Stroke width in viewport units. At the default 24 dp size one unit is one dp.
     */
    private const val R = 1.7f
    private const val DEFAULT_SIZE = 24

    /** `film` outline. */
    val film: ImageVector by lazy {
        // The lazy delegate builds the vector on first read. Later reads return that same
        // instance.
        glyph(
            "film", R,
            "M2.88 3.75H20.75A1.8 1.8 0 0 1 22.55 5.55V18.45A1.8 1.8 0 0 1 20.75 20.25H2.88A1.8 1.8 0 0 1 1.08 18.45V5.55A1.8 1.8 0 0 1 2.88 3.75Z",
            "M4.65 3.75v16.5",
            "M19.1 3.75v16.5",
            "M4.65 11.95h14.45",
            "M1.4 7.5h3.2",
            "M1.4 10.5h3.2",
            "M1.4 13.5h3.2",
            "M1.4 16.5h3.2",
            "M19.3 7.5h3.2",
            "M19.3 10.5h3.2",
            "M19.3 13.5h3.2",
            "M19.3 16.5h3.2",
        )
    }

    /** `film.fill`. */
    val filmFill: ImageVector by lazy {
        glyph(
            "film.fill", R,
            filled = listOf(
                // Film frame with the sprocket holes and the centre strip
                // punched out by the even-odd fill.
                "M1.83 3H21.8A1.5 1.5 0 0 1 23.3 4.5V19.5A1.5 1.5 0 0 1 21.8 21H1.83A1.5 1.5 0 0 1 0.33 19.5V4.5A1.5 1.5 0 0 1 1.83 3ZM2.4 4.67H3.6A0.4 0.4 0 0 1 4 5.07V5.93A0.4 0.4 0 0 1 3.6 6.33H2.4A0.4 0.4 0 0 1 2 5.93V5.07A0.4 0.4 0 0 1 2.4 4.67ZM2.4 7.9H3.6A0.4 0.4 0 0 1 4 8.3V9.1A0.4 0.4 0 0 1 3.6 9.5H2.4A0.4 0.4 0 0 1 2 9.1V8.3A0.4 0.4 0 0 1 2.4 7.9ZM2.4 11.1H3.6A0.4 0.4 0 0 1 4 11.5V12.4A0.4 0.4 0 0 1 3.6 12.8H2.4A0.4 0.4 0 0 1 2 12.4V11.5A0.4 0.4 0 0 1 2.4 11.1ZM2.4 14.2H3.6A0.4 0.4 0 0 1 4 14.6V15.5A0.4 0.4 0 0 1 3.6 15.9H2.4A0.4 0.4 0 0 1 2 15.5V14.6A0.4 0.4 0 0 1 2.4 14.2ZM2.4 17.5H3.6A0.4 0.4 0 0 1 4 17.9V18.7A0.4 0.4 0 0 1 3.6 19.1H2.4A0.4 0.4 0 0 1 2 18.7V17.9A0.4 0.4 0 0 1 2.4 17.5ZM20.4 4.67H21.6A0.4 0.4 0 0 1 22 5.07V5.93A0.4 0.4 0 0 1 21.6 6.33H20.4A0.4 0.4 0 0 1 20 5.93V5.07A0.4 0.4 0 0 1 20.4 4.67ZM20.4 7.9H21.6A0.4 0.4 0 0 1 22 8.3V9.1A0.4 0.4 0 0 1 21.6 9.5H20.4A0.4 0.4 0 0 1 20 9.1V8.3A0.4 0.4 0 0 1 20.4 7.9ZM20.4 11.1H21.6A0.4 0.4 0 0 1 22 11.5V12.4A0.4 0.4 0 0 1 21.6 12.8H20.4A0.4 0.4 0 0 1 20 12.4V11.5A0.4 0.4 0 0 1 20.4 11.1ZM20.4 14.2H21.6A0.4 0.4 0 0 1 22 14.6V15.5A0.4 0.4 0 0 1 21.6 15.9H20.4A0.4 0.4 0 0 1 20 15.5V14.6A0.4 0.4 0 0 1 20.4 14.2ZM20.4 17.5H21.6A0.4 0.4 0 0 1 22 17.9V18.7A0.4 0.4 0 0 1 21.6 19.1H20.4A0.4 0.4 0 0 1 20 18.7V17.9A0.4 0.4 0 0 1 20.4 17.5ZM5.5 11.3H18.2A0.3 0.3 0 0 1 18.5 11.6V12.4A0.3 0.3 0 0 1 18.2 12.7H5.5A0.3 0.3 0 0 1 5.2 12.4V11.6A0.3 0.3 0 0 1 5.5 11.3Z",
            ),
        )
    }

    /** `tv`. */
    val tv: ImageVector by lazy {
        glyph(
            "tv", R,
            "M2.45 3.05H21.55A1.6 1.6 0 0 1 23.15 4.65V16.1A1.6 1.6 0 0 1 21.55 17.7H2.45A1.6 1.6 0 0 1 0.85 16.1V4.65A1.6 1.6 0 0 1 2.45 3.05Z",
            "M6.85 21.05h10.1",
        )
    }

    /** Filled `tv`. */
    val tvFill: ImageVector by lazy {
        // The screen's left edge at x = -0.2 lies just outside the 0–24 viewport.
        glyph(
            "tv.fill", R,
            filled = listOf(
                "M1.4 2.3H22.3A1.6 1.6 0 0 1 23.9 3.9V16.9A1.6 1.6 0 0 1 22.3 18.5H1.4A1.6 1.6 0 0 1 -0.2 16.9V3.9A1.6 1.6 0 0 1 1.4 2.3Z",
                "M7.05 20.1H16.85A0.85 0.85 0 0 1 17.7 20.95V20.95A0.85 0.85 0 0 1 16.85 21.8H7.05A0.85 0.85 0 0 1 6.2 20.95V20.95A0.85 0.85 0 0 1 7.05 20.1Z",
            ),
        )
    }

    /**
     * Filled `tv` with sparkles punched through the screen (even-odd fill keeps
     * the figures transparent, matching `sparkles.tv.fill`).
     */
    val sparklesTvFill: ImageVector by lazy {
        // The second path is the stand, filled separately so it stays solid.
        glyph(
            "sparkles.tv.fill", R,
            filled = listOf(
                // Screen (rounded rect) with two four-point sparkle figures cut
                // out by the even-odd fill.
                "M1.4 2.3H22.3A1.6 1.6 0 0 1 23.9 3.9V16.9A1.6 1.6 0 0 1 22.3 18.5H1.4A1.6 1.6 0 0 1 -0.2 16.9V3.9A1.6 1.6 0 0 1 1.4 2.3ZM7.8 9.67Q11.72 8.92 12.47 5Q13.22 8.92 17.14 9.67Q13.22 10.42 12.47 14.34Q11.72 10.42 7.8 9.67ZM6.33 13.87Q8.18 13.52 8.53 11.67Q8.88 13.52 10.73 13.87Q8.88 14.22 8.53 16.07Q8.18 14.22 6.33 13.87Z",
                "M7.05 20.1H16.85A0.85 0.85 0 0 1 17.7 20.95V20.95A0.85 0.85 0 0 1 16.85 21.8H7.05A0.85 0.85 0 0 1 6.2 20.95V20.95A0.85 0.85 0 0 1 7.05 20.1Z",
            ),
        )
    }

    /** `doc.text`. */
    val docText: ImageVector by lazy {
        glyph(
            "doc.text", R,
            "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z",
            "M14 2v6h6",
            "M8 13h8",
            "M8 17h8",
            "M8 9h2",
        )
    }

    /** `doc.fill`. */
    val docFill: ImageVector by lazy {
        // The body stops short of the corner triangle, leaving a thin gap between the page and the
        // fold.
        glyph(
            "doc.fill", R,
            filled = listOf(
                // Page body.
                "M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8h-5a1 1 0 0 1-1-1z",
                // Folded corner.
                "M15.5 2.6 19.4 6.5H15.5z",
            ),
        )
    }

    /** `tray`. */
    val tray: ImageVector by lazy {
        glyph(
            "tray", R,
            "M22 12h-6l-2 3h-4l-2-3H2",
            "M5.45 5.11 2 12v6a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-6l-3.45-6.89A2 2 0 0 0 16.76 4H7.24a2 2 0 0 0-1.79 1.11z",
        )
    }

    /** `trash`. */
    val trash: ImageVector by lazy {
        glyph(
            "trash", R,
            "M3.3 5.55h17.4",
            "M8.45 5.4V3.3a1.4 1.4 0 0 1 1.4-1.4h4.3a1.4 1.4 0 0 1 1.4 1.4V5.4",
            "M5.2 6.4 5.85 19.2a2 2 0 0 0 2 1.9h8.3a2 2 0 0 0 2-1.9L18.8 6.4",
            "M9 9v9.6",
            "M12 9v9.6",
            "M15 9v9.6",
        )
    }

    /** `calendar`: outlined body with a filled header and filled date dots. */
    val calendar: ImageVector by lazy {
        // Mixes one stroked path with filled ones, so it passes both the vararg and the filled
        // list.
        glyph(
            "calendar", R,
            // Body outline.
            "M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z",
            filled = listOf(
                // Header band.
                "M5 4h14a2 2 0 0 1 2 2v3H3V6a2 2 0 0 1 2-2z",
                // Date dots, 3 columns × 2 rows.
                "M7 13a1 1 0 1 0 2 0a1 1 0 1 0-2 0zM11 13a1 1 0 1 0 2 0a1 1 0 1 0-2 0zM15 13a1 1 0 1 0 2 0a1 1 0 1 0-2 0zM7 17a1 1 0 1 0 2 0a1 1 0 1 0-2 0zM11 17a1 1 0 1 0 2 0a1 1 0 1 0-2 0zM15 17a1 1 0 1 0 2 0a1 1 0 1 0-2 0z",
            ),
        )
    }

    /** `xmark.circle.fill`. */
    val xmarkCircleFill: ImageVector by lazy {
        glyph(
            "xmark.circle.fill", R,
            filled = listOf(
                "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM16.03 9.53L13.56 12L16.03 14.47L14.47 16.03L12 13.56L9.53 16.03L7.97 14.47L10.44 12L7.97 9.53L9.53 7.97L12 10.44L14.47 7.97z",
            ),
        )
    }

    // ------------------------------------------------------------------
    private fun glyph(
        name: String,
        stroke: Float,
        vararg paths: String,
        filled: List<String> = emptyList(),
        width: Float = 24f,
    ): ImageVector {
        // The default width scales with the viewport width while the height stays 24 dp. For
        // example, width 30 gives 30 dp by 24 dp and a shift of (30 - 24) / 2 = 3 units. Every
        // glyph here passes no width, so the shift is 0.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = (DEFAULT_SIZE * width / 24f).dp,
            defaultHeight = DEFAULT_SIZE.dp,
            viewportWidth = width,
            viewportHeight = 24f,
        )
        // Keep the 24-unit artwork centred horizontally in a wider viewport.
        builder.addGroup(translationX = (width - 24f) / 2)
        // Fills are added before strokes, so an outline always paints over a fill. The calendar
        // relies on this: its body outline sits on top of the header band.
        filled.forEach {
            // With an even-odd fill, any subpath nested inside another becomes a hole whatever its
            // direction. That is how the sprocket holes, sparkles and the x mark are cut out.
            builder.addPath(
                addPathNodes(it),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        paths.forEach {
            // Round caps extend each open line by half the stroke width past its endpoints. At R =
            // 1.7 that is 0.85 units, so a film tick from 1.4 to 4.6 paints from about 0.55 to
            // 5.45.
            builder.addPath(addPathNodes(it), stroke = SolidColor(MacColors.black), strokeLineWidth = stroke, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        // Closes the group opened by addGroup, so every path above shares the same horizontal
        // translation.
        builder.clearGroup()
        return builder.build()
    }
}
