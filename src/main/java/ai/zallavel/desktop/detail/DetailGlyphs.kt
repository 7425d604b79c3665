package ai.zallavel.desktop.detail

import ai.zallavel.desktop.theme.HubGlyphs
import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens

import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

/**
 * Icons the Detail surface uses that the foundation token set ([MacGlyphs]/[HubGlyphs]) doesn't
 * cover. Each is a 24x24 path glyph built with `ImageVector.Builder`, drawn in [MacColors.black]:
 * `filled` paths use an even-odd fill, `paths` are round-capped strokes.
 */
object DetailGlyphs {

    /** SF `play.fill`. */
    val playFill: ImageVector by lazy {
        // `by lazy` builds each glyph once, on first access. `stroke` only styles `paths`, so with
        // an empty list it has no effect.
        glyph("play.fill", stroke = 1.7f, paths = emptyList(), filled = listOf("M6 3l14 9-14 9z"))
    }

    /** SF `play.circle.fill`. */
    val playCircleFill: ImageVector by lazy {
        // Under even-odd fill, the triangle subpath inside the disc is left unpainted, so the play
        // mark appears cut out of the circle.
        glyph(
            "play.circle.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM10 8l6 4-6 4z"),
        )
    }

    /** SF `star.fill`. */
    val starFill: ImageVector by lazy {
        // This single closed outline does not cross itself, so even-odd fill paints the whole star
        // solid.
        glyph(
            "star.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2l3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01L12 2z"),
        )
    }

    /** SF `quote.bubble`. */
    val quoteBubble: ImageVector by lazy {
        // The two quote marks are open strokes drawn over the bubble outline, using the heavier
        // 2.2 width.
        glyph(
            "quote.bubble", stroke = 2.2f,
            // speech bubble + two quote marks
            paths = listOf(
                "M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z",
                "M8 12a2 2 0 0 0 2-2V8H8",
                "M14 12a2 2 0 0 0 2-2V8h-2",
            ),
        )
    }

    /** SF `heart`. */
    val heart: ImageVector by lazy {
        glyph(
            "heart", stroke = 1.7f,
            paths = listOf("M19 14c1.49-1.46 3-3.21 3-5.5A5.5 5.5 0 0 0 16.5 3c-1.76 0-3 .5-4.5 2-1.5-1.5-2.74-2-4.5-2A5.5 5.5 0 0 0 2 8.5c0 2.3 1.5 4.05 3 5.5l7 7Z"),
        )
    }

    /** SF `bubble.left`. */
    val bubbleLeft: ImageVector by lazy {
        glyph(
            "bubble.left", stroke = 1.7f,
            paths = listOf("M7.9 20A9 9 0 1 0 4 16.1L2 22Z"),
        )
    }

    /** SF `person.fill`. */
    val personFill: ImageVector by lazy {
        glyph(
            "person.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 3a4 4 0 1 0 0 8a4 4 0 1 0 0-8z", "M4 21a8 8 0 0 1 16 0z"),
        )
    }

    /** SF `exclamationmark.icloud`. */
    val exclamationmarkIcloud: ImageVector by lazy {
        // "h.01" is a near-zero segment: with a round cap and a 1.7 stroke, it renders as a dot
        // about 1.7 units wide.
        glyph(
            "exclamationmark.icloud", stroke = 1.7f,
            paths = listOf(
                "M17.5 19H9a7 7 0 1 1 6.71-9h1.79a4.5 4.5 0 1 1 0 9Z",
                "M12 10v3",
                "M12 16h.01",
            ),
        )
    }

    /** SF `arrow.down.circle`. */
    val arrowDownCircle: ImageVector by lazy {
        // The circle is drawn as two half-circle arcs. A single arc whose end equals its start
        // draws nothing under SVG arc rules.
        glyph(
            "arrow.down.circle", stroke = 1.7f,
            paths = listOf(
                "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0",
                "M12 8v8",
                "m8 12 4 4 4-4",
            ),
        )
    }

    /** SF `exclamationmark.circle`. */
    val exclamationmarkCircle: ImageVector by lazy {
        glyph(
            "exclamationmark.circle", stroke = 1.7f,
            paths = listOf(
                "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0",
                "M12 8v4",
                "M12 16h.01",
            ),
        )
    }

    /** SF `arrow.clockwise` (bold stroke). */
    val arrowClockwise: ImageVector by lazy {
        glyph(
            "arrow.clockwise", stroke = 2.2f,
            paths = listOf(
                "M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8",
                "M21 3v5h-5",
            ),
        )
    }

    /** SF `info.circle.fill`. */
    val infoCircleFill: ImageVector by lazy {
        // Even-odd fill cuts the bar and the dot out of the disc, so the "i" shows the background
        // colour.
        glyph(
            "info.circle.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 10.5h2v6.5h-2zM12 6.5a1.25 1.25 0 1 0 0 2.5a1.25 1.25 0 1 0 0-2.5z"),
        )
    }

    /** SF `exclamationmark.triangle`. */
    val exclamationmarkTriangle: ImageVector by lazy {
        glyph(
            "exclamationmark.triangle", stroke = 1.7f,
            paths = listOf(
                "m21.73 18-8-14a2 2 0 0 0-3.48 0l-8 14A2 2 0 0 0 4 21h16a2 2 0 0 0 1.73-3",
                "M12 9v4",
                "M12 17h.01",
            ),
        )
    }

    /** SF `photo`. */
    val photo: ImageVector by lazy {
        glyph(
            "photo", stroke = 1.7f,
            paths = listOf(
                "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M9 7a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
                "m21 15-3.09-3.09a2 2 0 0 0-2.82 0L6 21",
            ),
        )
    }

    /** SF `clock` stroke clock. */
    val clock: ImageVector by lazy {
        glyph(
            "clock", stroke = 1.7f,
            paths = listOf("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0", "M12 7v5l3.5 2"),
        )
    }

    /** SF `clock.fill`. */
    val clockFill: ImageVector by lazy {
        // The hands polygon lies inside the disc, so even-odd fill leaves it as a cut-out.
        glyph(
            "clock.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 6.5h2v5.1l3.2 1.9-1 1.7L11 12.7z"),
        )
    }

    /** SF `arrow.down.circle.fill`. */
    val arrowDownCircleFill: ImageVector by lazy {
        glyph(
            "arrow.down.circle.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM11 7h2v6.6l2.3-2.3 1.4 1.4-4.7 4.7-4.7-4.7 1.4-1.4 2.3 2.3z"),
        )
    }

    /** SF `minus.circle`. */
    val minusCircle: ImageVector by lazy {
        glyph(
            "minus.circle", stroke = 1.7f,
            paths = listOf("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0", "M8 12h8"),
        )
    }

    /** SF `minus.circle.fill`. */
    val minusCircleFill: ImageVector by lazy {
        glyph(
            "minus.circle.fill", stroke = 1.7f, paths = emptyList(),
            filled = listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM7 11h10v2H7z"),
        )
    }

    /**
     * `filled` defaults to empty, so stroke-only glyphs can omit it. Every path is drawn in
     * [MacColors.black].
     */
    private fun glyph(
        symbol: String,
        stroke: Float,
        paths: List<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // Every glyph gets the same default size. Path coordinates in the 24-unit viewport scale
        // to it, so 12 maps to the centre.
        val size = MacTokens.IconSize.xl
        val b = ImageVector.Builder(
            name = symbol,
            defaultWidth = size,
            defaultHeight = size,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Fills are added before strokes, so strokes paint on top wherever a glyph has both.
        for (d in filled) {
            // `addPathNodes` parses SVG path syntax. Each string may hold several subpaths, and
            // even-odd fill uses them to make holes.
            b.addPath(
                pathData = addPathNodes(d),
                fill = SolidColor(MacColors.black),
                pathFillType = PathFillType.EvenOdd,
            )
        }
        for (d in paths) {
            // Round caps and joins let the short "h.01" segments render as dots and soften the
            // corners of the outlines.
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

    /** SF-symbol-name → ImageVector: this surface's own glyphs plus selected shared ones; null if unknown. */
    fun symbol(systemName: String): ImageVector? = when (systemName) {
        "bubble.left" -> bubbleLeft
        "clock" -> clock
        "clock.fill" -> clockFill
        "arrow.down.circle.fill" -> arrowDownCircleFill
        "minus.circle.fill" -> minusCircleFill
        "info.circle.fill" -> infoCircleFill
        "play.fill" -> playFill
        "play.circle.fill" -> playCircleFill
        "star.fill" -> starFill
        "quote.bubble" -> quoteBubble
        "heart" -> heart
        "person.fill" -> personFill
        "photo" -> photo
        "minus.circle" -> minusCircle
        "exclamationmark.icloud" -> exclamationmarkIcloud
        "arrow.down.circle" -> arrowDownCircle
        "exclamationmark.circle" -> exclamationmarkCircle
        "exclamationmark.triangle" -> exclamationmarkTriangle
        "arrow.clockwise" -> arrowClockwise
        "magnifyingglass" -> MacGlyphs.magnifyingGlass
        "wifi.slash" -> HubGlyphs.wifiSlash
        "eye.slash" -> MacGlyphs.eyeSlash
        "chevron.right" -> MacGlyphs.chevronRight
        "tv" -> HubGlyphs.tv
        "film" -> HubGlyphs.film
        "plus" -> MacGlyphs.plus
        "trash" -> MacGlyphs.trash
        "exclamationmark.triangle.fill" -> MacGlyphs.exclamationTriangleFill
        "checkmark" -> MacGlyphs.checkmark
        "chevron.down" -> MacGlyphs.chevronDown
        "checkmark.seal.fill" -> HubGlyphs.checkmarkSealFill
        else -> null
    }
}
