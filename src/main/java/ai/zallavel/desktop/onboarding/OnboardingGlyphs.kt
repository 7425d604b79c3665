package ai.zallavel.desktop.onboarding

import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * SF Symbol look-alikes for the onboarding panes, built as [ImageVector]s on a
 * 24-unit tall grid and drawn in black ink:
 *
 *  - **Filled** layers draw at full opacity with even-odd fill, so inner
 *    subpaths punch holes.
 *  - **Secondary** layers draw at [SECONDARY] opacity.
 *  - **Stroke** layers use round caps and round joins.
 */
object OnboardingGlyphs {
    /**
     * Used as fill or stroke alpha, not as a colour change, so secondary layers keep the same
     * black ink.
     */
    const val SECONDARY = 0.5f

    /**
     * Widths are in viewport units, which map one-to-one to dp.
     */
    private const val R = 1.7f   // default stroke width
    private const val SB = 2.2f  // heavier stroke for arrow.right

    // Shapes shared by several symbols.
    private const val DISC = "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z"
    /**
     * Appended to DISC in the same string, the arrow's area is covered twice, and even-odd leaves
     * it empty. As its own list entry, it would instead paint solid on top of the disc.
     */
    private const val ARROW_RIGHT_CUT =
        "M7 11h7.6l-2.8-2.6a1 1 0 0 1 1.4-1.4l4.5 4.3a1 1 0 0 1 0 1.4" +
            "l-4.5 4.3a1 1 0 0 1-1.4-1.4l2.8-2.6H7a1 1 0 0 1 0-2z"
    /**
     * Same rule as ARROW_RIGHT_CUT: the cut only becomes a hole when it shares one string with
     * DISC.
     */
    private const val ARROW_DOWN_CUT =
        "M13 7v7.6l2.6-2.8a1 1 0 0 1 1.4 1.4l-4.3 4.5" +
            "a1 1 0 0 1-1.4 0l-4.3-4.5a1 1 0 0 1 1.4-1.4l2.6 2.8V7a1 1 0 0 1 2 0z"

    /** link.circle.fill — the chain links punched out of the DISC (evenOdd). */
    val linkCircleFill: ImageVector by lazy {
        // Built on first access and then held by lazy, so each glyph's path data is parsed once.
        build(
            "link.circle.fill",
            filled = listOf(
                DISC +
                    "M10.6 15.2l-1 1a2.3 2.3 0 0 1-3.2-3.2l2.2-2.2a2.3 2.3 0 0 1 3.2 0" +
                    "l.5.5-1.1 1.1-.5-.5a.75.75 0 0 0-1 0l-2.2 2.2a.75.75 0 0 0 1 1" +
                    "l1-1z" +
                    "M13.4 8.8l1-1a2.3 2.3 0 0 1 3.2 3.2l-2.2 2.2a2.3 2.3 0 0 1-3.2 0" +
                    "l-.5-.5 1.1-1.1.5.5a.75.75 0 0 0 1 0l2.2-2.2a.75.75 0 0 0-1-1" +
                    "l-1 1zM9.9 13.1l3.2-3.2 1 1-3.2 3.2z",
            ),
        )
    }

    /** circle — a plain stroked ring. */
    val circle: ImageVector by lazy {
        build(
            "circle",
            strokes = listOf("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z"),
        )
    }

    /** eye.fill — eye outline, iris and pupil as one even-odd path on a
     *  26.6-wide viewport. */
    val eyeFill: ImageVector by lazy {
        // The eye spans x = -1.3 to 25.2, which is wider than the 24 grid. At width 26.6, build
        // shifts it by 1.3, so it lands at 0 to 26.5.
        build(
            "eye.fill",
            width = 26.6f,
            filled = listOf(
                "M-1.3 11.95C2 6.7 6.6 3.7 11.95 3.7S21.9 6.7 25.2 11.95" +
                    "C21.9 17.2 17.3 20.2 11.95 20.2S2 17.2 -1.3 11.95Z" +
                    "M6.45 11.95A5.5 5.5 0 1 1 17.45 11.95A5.5 5.5 0 1 1 6.45 11.95Z" +
                    "M9.9 11.95A2.05 2.05 0 1 1 14 11.95A2.05 2.05 0 1 1 9.9 11.95Z",
            ),
        )
    }

    /** arrow.right.circle.fill — the right arrow punched out of the DISC. */
    val arrowRightCircleFill: ImageVector by lazy {
        build(
            "arrow.right.circle.fill",
            filled = listOf(DISC + ARROW_RIGHT_CUT),
        )
    }

    /** arrow.down.circle.fill — the down arrow punched out of the DISC. */
    val arrowDownCircleFill: ImageVector by lazy {
        build(
            "arrow.down.circle.fill",
            filled = listOf(DISC + ARROW_DOWN_CUT),
        )
    }

    /** icloud.fill — the cloud built from overlapping blobs over a body. */
    val icloudFill: ImageVector by lazy {
        // Each blob is its own list entry, so the overlaps stay filled. Joined into one even-odd
        // string, the regions covered twice would cancel into holes.
        build(
            "icloud.fill",
            filled = listOf(
                "M7.9 9.6A6.3 6.3 0 1 1 20.5 9.6A6.3 6.3 0 1 1 7.9 9.6Z",
                "M4.4 10.6A4 4 0 1 1 12.4 10.6A4 4 0 1 1 4.4 10.6Z",
                "M-0.3 15.9A4.6 4.6 0 1 1 8.9 15.9A4.6 4.6 0 1 1 -0.3 15.9Z",
                "M14.3 15.4A5.1 5.1 0 1 1 24.5 15.4A5.1 5.1 0 1 1 14.3 15.4Z",
                "M4.3 12H19.4V20.5H4.3Z",
            ),
        )
    }

    /** checkmark.seal.fill — the tick stroked over the seal, which draws at
     *  secondary opacity. */
    val checkmarkSealFill: ImageVector by lazy {
        // The seal is secondary and the tick is a stroke, so build paints the tick after the seal,
        // at full ink over it.
        build(
            "checkmark.seal.fill",
            strokes = listOf("M8.4 12.9 10.8 15.6 15.6 8.6"),
            secondary = listOf(
                "M21.75 10.75Q23 12 21.75 13.25L21.75 13.25Q20.5 14.5 20.5 16.9L20.5 18.1" +
                    "Q20.5 20.5 18.1 20.5L16.9 20.5Q14.5 20.5 13.25 21.75L13.25 21.75" +
                    "Q12 23 10.75 21.75L10.75 21.75Q9.5 20.5 7.1 20.5L5.9 20.5" +
                    "Q3.5 20.5 3.5 18.1L3.5 16.9Q3.5 14.5 2.25 13.25L2.25 13.25" +
                    "Q1 12 2.25 10.75L2.25 10.75Q3.5 9.5 3.5 7.1L3.5 5.9" +
                    "Q3.5 3.5 5.9 3.5L7.1 3.5Q9.5 3.5 10.75 2.25L10.75 2.25" +
                    "Q12 1 13.25 2.25L13.25 2.25Q14.5 3.5 16.9 3.5L18.1 3.5" +
                    "Q20.5 3.5 20.5 5.9L20.5 7.1Q20.5 9.5 21.75 10.75Z",
            ),
        )
    }

    /** exclamationmark.triangle.fill — the mark punched out of the triangle
     *  (evenOdd). */
    val exclamationTriangleFill: ImageVector by lazy {
        build(
            "exclamationmark.triangle.fill",
            filled = listOf(
                "M10.3 3.9a2 2 0 0 1 3.4 0l8 13.8a2 2 0 0 1-1.7 3H4a2 2 0 0 1-1.7-3" +
                    "zM11 8.5h2l-.3 6h-1.4zM12 16a1.1 1.1 0 1 0 0 2.2a1.1 1.1 0 1 0 0-2.2z",
            ),
        )
    }

    /** bell.badge.fill — bell, clapper and badge dot, all filled. */
    val bellBadgeFill: ImageVector by lazy {
        build(
            "bell.badge.fill",
            filled = listOf(
                "M11.2 2.6C8 3.2 5.7 5.8 5.7 9.3V13.6C5.7 15.2 4.4 16.2 3.3 16.9" +
                    "C2.5 17.4 2.7 19 3.8 19H20.2C21.3 19 21.5 17.4 20.7 16.9" +
                    "C19.6 16.2 18.3 15.2 18.3 13.6V9.8A4.85 4.85 0 0 1 12.4 3.0z",
                "M9.3 20.3h5.4a2.7 2.7 0 0 1-5.4 0z",
                "M13.3 5.3A3.4 3.4 0 1 1 20.1 5.3A3.4 3.4 0 1 1 13.3 5.3Z",
            ),
        )
    }

    /** play.tv.fill — the play triangle at full ink; screen and foot bar at
     *  secondary opacity. */
    val playTvFill: ImageVector by lazy {
        // The full-ink triangle paints after the secondary screen, so it sits on top of it.
        build(
            "play.tv.fill",
            filled = listOf(
                "M8.6 5.8v9.3l8.1-4.65z",
            ),
            secondary = listOf(
                "M1.4 2.3H22.3A1.6 1.6 0 0 1 23.9 3.9V16.9A1.6 1.6 0 0 1 22.3 18.5H1.4" +
                    "A1.6 1.6 0 0 1 -0.2 16.9V3.9A1.6 1.6 0 0 1 1.4 2.3Z",
                "M7.05 20.1H16.85A0.85 0.85 0 0 1 17.7 20.95V20.95A0.85 0.85 0 0 1 16.85 21.8H7.05" +
                    "A0.85 0.85 0 0 1 6.2 20.95V20.95A0.85 0.85 0 0 1 7.05 20.1Z",
            ),
        )
    }

    /** film.circle.fill — the film frame and its perforation holes as ONE
     *  even-odd path, over a secondary disc. */
    val filmCircleFill: ImageVector by lazy {
        build(
            "film.circle.fill",
            filled = listOf(
                "M6.9 7.5H16.9A0.8 0.8 0 0 1 17.7 8.3V15.7A0.8 0.8 0 0 1 16.9 16.5H6.9A0.8 0.8 0 0 1 6.1 15.7V8.3A0.8 0.8 0 0 1 6.9 7.5ZM7.3 8.3H8.05A0.3 0.3 0 0 1 8.35 8.6V9.4A0.3 0.3 0 0 1 8.05 9.7H7.3A0.3 0.3 0 0 1 7 9.4V8.6A0.3 0.3 0 0 1 7.3 8.3ZM7.3 10.3H8.05A0.3 0.3 0 0 1 8.35 10.6V11.4A0.3 0.3 0 0 1 8.05 11.7H7.3A0.3 0.3 0 0 1 7 11.4V10.6A0.3 0.3 0 0 1 7.3 10.3ZM7.3 12.35H8.05A0.3 0.3 0 0 1 8.35 12.65V13.4A0.3 0.3 0 0 1 8.05 13.7H7.3A0.3 0.3 0 0 1 7 13.4V12.65A0.3 0.3 0 0 1 7.3 12.35ZM7.3 14.35H8.05A0.3 0.3 0 0 1 8.35 14.65V15.4A0.3 0.3 0 0 1 8.05 15.7H7.3A0.3 0.3 0 0 1 7 15.4V14.65A0.3 0.3 0 0 1 7.3 14.35ZM15.8 8.3H16.55A0.3 0.3 0 0 1 16.85 8.6V9.4A0.3 0.3 0 0 1 16.55 9.7H15.8A0.3 0.3 0 0 1 15.5 9.4V8.6A0.3 0.3 0 0 1 15.8 8.3ZM15.8 10.3H16.55A0.3 0.3 0 0 1 16.85 10.6V11.4A0.3 0.3 0 0 1 16.55 11.7H15.8A0.3 0.3 0 0 1 15.5 11.4V10.6A0.3 0.3 0 0 1 15.8 10.3ZM15.8 12.35H16.55A0.3 0.3 0 0 1 16.85 12.65V13.4A0.3 0.3 0 0 1 16.55 13.7H15.8A0.3 0.3 0 0 1 15.5 13.4V12.65A0.3 0.3 0 0 1 15.8 12.35ZM15.8 14.35H16.55A0.3 0.3 0 0 1 16.85 14.65V15.4A0.3 0.3 0 0 1 16.55 15.7H15.8A0.3 0.3 0 0 1 15.5 15.4V14.65A0.3 0.3 0 0 1 15.8 14.35ZM9.6 8.3H14.3A0.3 0.3 0 0 1 14.6 8.6V11.4A0.3 0.3 0 0 1 14.3 11.7H9.6A0.3 0.3 0 0 1 9.3 11.4V8.6A0.3 0.3 0 0 1 9.6 8.3ZM9.6 12.35H14.3A0.3 0.3 0 0 1 14.6 12.65V15.4A0.3 0.3 0 0 1 14.3 15.7H9.6A0.3 0.3 0 0 1 9.3 15.4V12.65A0.3 0.3 0 0 1 9.6 12.35Z",
            ),
            secondary = listOf("M2 12A10 10 0 1 1 22 12A10 10 0 1 1 2 12Z"),
        )
    }

    /** tv.circle.fill — the screen outline and foot bar over a secondary disc. */
    val tvCircleFill: ImageVector by lazy {
        // The outer and inner rounded rectangles share one string, so even-odd leaves only the
        // band between them. The foot bar is a separate entry and stays solid.
        build(
            "tv.circle.fill",
            filled = listOf(
                "M7.3 7.5H16.6A1.3 1.3 0 0 1 17.9 8.8V14.2A1.3 1.3 0 0 1 16.6 15.5H7.3" +
                    "A1.3 1.3 0 0 1 6 14.2V8.8A1.3 1.3 0 0 1 7.3 7.5Z" +
                    "M7.45 8.55H16.45A0.4 0.4 0 0 1 16.85 8.95V14.05A0.4 0.4 0 0 1 16.45 14.45H7.45" +
                    "A0.4 0.4 0 0 1 7.05 14.05V8.95A0.4 0.4 0 0 1 7.45 8.55Z",
                "M9.4 16.5H14.6A0.5 0.5 0 0 1 15.1 17V17A0.5 0.5 0 0 1 14.6 17.5H9.4" +
                    "A0.5 0.5 0 0 1 8.9 17V17A0.5 0.5 0 0 1 9.4 16.5Z",
            ),
            secondary = listOf("M2 12A10 10 0 1 1 22 12A10 10 0 1 1 2 12Z"),
        )
    }

    /** minus.circle — a stroked ring with a stroked dash. */
    val minusCircle: ImageVector by lazy {
        build("minus.circle", strokes = listOf(
            "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z", "M8 12h8",
        ))
    }

    /** arrow.right — shaft and head stroked at the heavier [SB] weight. */
    val arrowRight: ImageVector by lazy {
        build(
            "arrow.right",
            stroke = SB,
            strokes = listOf("M3.9 12h16.1", "M13.7 5.7 20.05 12l-6.35 6.3"),
        )
    }

    /** doc.text.magnifyingglass — page, text lines and lens, all stroked at the
     *  same weight. */
    val docTextMagnifyingglass: ImageVector by lazy {
        build(
            "doc.text.magnifyingglass",
            strokes = listOf(
                "M13 21H6a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h7l5 5v3",
                "M13 3v5h5",
                "M8 12h4",
                "M8 16h2",
                "M17 13.5a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
                "m19.2 18.7 2.3 2.3",
            ),
        )
    }

    /**
     * Empty lists add no paths. A glyph with every list empty yields an empty vector of the given
     * size.
     */
    private fun build(
        name: String,
        strokes: List<String> = emptyList(),
        stroke: Float = R,
        filled: List<String> = emptyList(),            // full ink, evenOdd
        secondary: List<String> = emptyList(),         // SECONDARY opacity, evenOdd
        secondaryStrokes: List<String> = emptyList(),
        width: Float = 24f,
    ): ImageVector {
        // The dp size equals the viewport size, so one path unit renders as one dp. The height is
        // always 24 and only the width varies. The group shift is (width - 24) / 2, which is 0 at
        // the default width and 1.3 at 26.6.
        val builder = ImageVector.Builder(name, width.dp, 24.dp, width, 24f)
        // Centre the 24-unit artwork in a wider viewport.
        builder.addGroup(translationX = (width - 24f) / 2f)
        // Drawn back to front: secondary strokes, secondary fills, fills, strokes.
        for (d in secondaryStrokes) strokePath(builder, d, stroke, SECONDARY)
        // Each string becomes a separate path, and overlapping secondary paths compound. Two 0.5
        // layers reach 1 - 0.5 × 0.5 = 0.75 where they overlap.
        for (d in secondary) filledPath(builder, d, SECONDARY)
        // Fills come after every secondary layer, so full ink is never dimmed by a secondary shape
        // drawn over it.
        for (d in filled) filledPath(builder, d, 1f)
        // Strokes paint last, over every fill.
        for (d in strokes) strokePath(builder, d, stroke, 1f)
        // Ends the translated group opened by addGroup, so every path above shares the same shift.
        builder.clearGroup()
        return builder.build()
    }

    private fun filledPath(builder: ImageVector.Builder, d: String, alpha: Float) {
        // addPathNodes parses SVG path-data syntax, including the relative lowercase commands used
        // in the strings above.
        builder.addPath(
            addPathNodes(d),
            fill = SolidColor(MacColors.black),
            pathFillType = PathFillType.EvenOdd,
            fillAlpha = alpha,
        )
    }

    private fun strokePath(
        builder: ImageVector.Builder,
        d: String,
        width: Float,
        alpha: Float,
    ) {
        // Stroke width is in viewport units. Round caps reach half the width past each end point:
        // 0.85 for R and 1.1 for SB.
        builder.addPath(
            addPathNodes(d),
            stroke = SolidColor(MacColors.black),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            strokeAlpha = alpha,
        )
    }
}
