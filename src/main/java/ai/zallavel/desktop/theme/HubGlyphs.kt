package ai.zallavel.desktop.theme

import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Toolbar glyphs as Compose vector data built from hand-authored SVG paths, no assets.
 * Filled variants use `PathFillType.EvenOdd` (counters → transparent) so inner cut-outs survive.
 */
object HubGlyphs {

    /**
     * Each glyph is built on first read and then cached by lazy, so unused glyphs cost nothing.
     * The checkmark subpath lies inside the disc, so EvenOdd leaves it transparent.
     */
    val checkmarkCircleFill: ImageVector by lazy { glyph(
        "checkmark.circle.fill", R,
        emptyArray(),
        listOf("M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20zM16.3 8.3l1.4 1.4l-7.2 7.2l-4.2-4.2l1.4-1.4l2.8 2.8z"),
    ) }

    /**
     * The two funnel strokes meet at (12,12), the neck of the hourglass.
     */
    val hourglass: ImageVector by lazy { glyph(
        "hourglass", SB,
        arrayOf("M5 22h14", "M5 2h14",
            "M17 22v-4.17a2 2 0 0 0-.59-1.42L12 12l-4.41 4.41A2 2 0 0 0 7 17.83V22",
            "M7 2v4.17a2 2 0 0 0 .59 1.42L12 12l4.41-4.41A2 2 0 0 0 17 6.17V2"),
    ) }

    /**
     * The stroke width has no effect here because the stroked array is empty. The check subpath
     * sits inside the seal outline, so EvenOdd cuts it out.
     */
    val checkmarkSealFill: ImageVector by lazy { glyph(
        "checkmark.seal.fill", SB,
        emptyArray(),
        listOf("M22.4 12L22.24 12.54L21.8 13.03L21.19 13.45L20.56 13.82L20.06 14.16L19.8 14.53L19.79 14.99L19.99 15.56L20.29 16.22L20.53 16.92L20.6 17.58L20.41 18.11L19.97 18.45L19.32 18.59L18.58 18.58L17.85 18.5L17.25 18.49L16.82 18.63L16.55 19L16.38 19.58L16.22 20.29L16.01 21L15.67 21.57L15.21 21.89L14.65 21.9L14.05 21.63L13.45 21.19L12.91 20.7L12.44 20.34L12 20.2L11.56 20.34L11.09 20.7L10.55 21.19L9.95 21.63L9.35 21.9L8.79 21.89L8.33 21.57L7.99 21L7.78 20.29L7.62 19.58L7.45 19L7.18 18.63L6.75 18.49L6.15 18.5L5.42 18.58L4.68 18.59L4.03 18.45L3.59 18.11L3.4 17.58L3.47 16.92L3.71 16.22L4.01 15.56L4.21 14.99L4.2 14.53L3.94 14.16L3.44 13.82L2.81 13.45L2.2 13.03L1.76 12.54L1.6 12L1.76 11.46L2.2 10.97L2.81 10.55L3.44 10.18L3.94 9.84L4.2 9.47L4.21 9.01L4.01 8.44L3.71 7.78L3.47 7.08L3.4 6.42L3.59 5.89L4.03 5.55L4.68 5.41L5.42 5.42L6.15 5.5L6.75 5.51L7.18 5.37L7.45 5L7.62 4.42L7.78 3.71L7.99 3L8.33 2.43L8.79 2.11L9.35 2.1L9.95 2.37L10.55 2.81L11.09 3.3L11.56 3.66L12 3.8L12.44 3.66L12.91 3.3L13.45 2.81L14.05 2.37L14.65 2.1L15.21 2.11L15.67 2.43L16.01 3L16.22 3.71L16.38 4.42L16.55 5L16.82 5.37L17.25 5.51L17.85 5.5L18.58 5.42L19.32 5.41L19.97 5.55L20.41 5.89L20.6 6.42L20.53 7.08L20.29 7.78L19.99 8.44L19.79 9.01L19.8 9.47L20.06 9.84L20.56 10.18L21.19 10.55L21.8 10.97L22.24 11.46zM15.6 8.9l1.4 1.4l-6 6l-3.7-3.7l1.4-1.4l2.3 2.3z"),
    ) }

    /**
     * The clip is a separate path, so where it overlaps the board (y 4 to 6) it stays solid. In
     * the same string, EvenOdd would cancel that overlap.
     */
    val listBulletClipboardFill: ImageVector by lazy { glyph(
        "list.bullet.clipboard.fill", SB,
        emptyArray(),
        listOf(
            "M6 4h12a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM7.5 10h2v2h-2zM11 10.25h5.5v1.5H11zM7.5 15h2v2h-2zM11 15.25h5.5v1.5H11z",
            "M9 2h6a1 1 0 0 1 1 1v2a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V3a1 1 0 0 1 1-1z",
        ),
    ) }

    /**
     * "M12 20h.01" is a near-zero segment that round caps render as a dot one stroke wide. "m2 2
     * 20 20" is a relative move to (2,2) followed by an implicit relative line to (22,22), which
     * draws the slash.
     */
    val wifiSlash: ImageVector by lazy { glyph(
        "wifi.slash", SB,
        arrayOf(
            "M12 20h.01",
            "M8.5 16.43a5 5 0 0 1 7 0",
            "M5 12.86a10 10 0 0 1 5.17-2.69",
            "M19 12.86a10 10 0 0 0-2-1.52",
            "M2 8.82a15 15 0 0 1 4.18-2.64",
            "M22 8.82a15 15 0 0 0-11.29-3.76",
            "m2 2 20 20",
        ),
    ) }

    val line3HorizontalDecrease: ImageVector by lazy { glyph(
        "line.3.horizontal.decrease", R,
        arrayOf("M4 8h16", "M7 12h10", "M10 16h4"),
    ) }

    val squareAndArrowDown: ImageVector by lazy { glyph(
        "square.and.arrow.down", R,
        arrayOf("M8 9H6a2 2 0 0 0-2 2v9a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-9a2 2 0 0 0-2-2h-2", "M12 2v13", "m8 11 4 4 4-4"),
    ) }

    /**
     * The circle is drawn as two half arcs because an SVG arc whose end point equals its start
     * point is dropped.
     */
    val xmarkCircle: ImageVector by lazy { glyph(
        "xmark.circle", R,
        arrayOf("M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0", "m15 9-6 6", "m9 9 6 6"),
    ) }

    val arrowUturnBackward: ImageVector by lazy { glyph(
        "arrow.uturn.backward", R, arrayOf("M9 14 4 9l5-5", "M4 9h10.5a5.5 5.5 0 0 1 0 11H11"),
    ) }

    val arrowUturnForward: ImageVector by lazy { glyph(
        "arrow.uturn.forward", R, arrayOf("m15 14 5-5-5-5", "M20 9H9.5a5.5 5.5 0 0 0 0 11H13"),
    ) }

    val arrowCounterclockwise: ImageVector by lazy { glyph(
        "arrow.counterclockwise", R, arrayOf("M3 12a9 9 0 1 0 9-9a9.75 9.75 0 0 0-6.74 2.74L3 8", "M3 3v5h5"),
    ) }

    val arrowTriangle2Circlepath: ImageVector by lazy { glyph(
        "arrow.triangle.2.circlepath", R,
        arrayOf("M3 12a9 9 0 0 1 9-9a9.75 9.75 0 0 1 6.74 2.74L21 8", "M21 3v5h-5",
            "M21 12a9 9 0 0 1-9 9a9.75 9.75 0 0 1-6.74-2.74L3 16", "M8 16H3v5"),
    ) }

    val arrowTriangleheadClockwise: ImageVector by lazy { glyph("arrow.trianglehead.clockwise", R, arrayOf("M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8", "M21 3v5h-5")) }
    val personAndBackgroundDotted: ImageVector by lazy { glyph(
        "person.and.background.dotted", R,
        arrayOf("M15 10a3 3 0 1 1-6 0a3 3 0 1 1 6 0", "M7 20a5 5 0 0 1 10 0",
            "M3 7V5a2 2 0 0 1 2-2h2", "M17 3h2a2 2 0 0 1 2 2v2", "M21 17v2a2 2 0 0 1-2 2h-2", "M7 21H5a2 2 0 0 1-2-2v-2",
            "M11 3h2", "M3 11v2", "M21 11v2"),
    ) }

    val docBadgePlus: ImageVector by lazy { glyph(
        "doc.badge.plus", R,
        arrayOf("M15 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V7z", "M14 2v4a2 2 0 0 0 2 2h4", "M9 15h6", "M12 18v-6"),
    ) }

    val folderFill: ImageVector by lazy { glyph("folder.fill", R, emptyArray(), listOf("M20 20a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2Z")) }

    val arrowTriangleSwap: ImageVector by lazy { glyph("arrow.triangle.swap", R, arrayOf("M8 3 4 7l4 4", "M4 7h16", "m16 21 4-4-4-4", "M20 17H4")) }

    val squareGrid2x2: ImageVector by lazy { glyph(
        "square.grid.2x2", R,
        arrayOf("M4 3h5a1 1 0 0 1 1 1v5a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1z",
            "M15 3h5a1 1 0 0 1 1 1v5a1 1 0 0 1-1 1h-5a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1z",
            "M15 14h5a1 1 0 0 1 1 1v5a1 1 0 0 1-1 1h-5a1 1 0 0 1-1-1v-5a1 1 0 0 1 1-1z",
            "M4 14h5a1 1 0 0 1 1 1v5a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1v-5a1 1 0 0 1 1-1z"),
    ) }

    val sparklesTv: ImageVector by lazy { glyph(
        "sparkles.tv", R,
        arrayOf("M4 3.5h16a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-10a2 2 0 0 1 2-2z", "M8 20.5h8",
            "M12 7.5l1 2.5l2.5 1l-2.5 1l-1 2.5l-1-2.5l-2.5-1l2.5-1z"),
    ) }

    val docOnDoc: ImageVector by lazy { glyph(
        "doc.on.doc", R,
        arrayOf("M10 8h10a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H10a2 2 0 0 1-2-2V10a2 2 0 0 1 2-2z",
            "M4 16c-1.1 0-2-.9-2-2V4c0-1.1.9-2 2-2h10c1.1 0 2 .9 2 2"),
    ) }

    /**
     * The back sheet is stroked and the front sheet is filled, so this variant mixes both kinds of
     * path.
     */
    val docOnDocFill: ImageVector by lazy { glyph("doc.on.doc.fill", R, arrayOf("M4 16c-1.1 0-2-.9-2-2V4c0-1.1.9-2 2-2h10c1.1 0 2 .9 2 2"), listOf("M10 8h10a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H10a2 2 0 0 1-2-2V10a2 2 0 0 1 2-2z")) }

    val docOnClipboard: ImageVector by lazy { glyph(
        "doc.on.clipboard", R,
        arrayOf("M16 4h2a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2h2",
            "M9 2h6a1 1 0 0 1 1 1v2a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V3a1 1 0 0 1 1-1z", "M9 12h6", "M9 16h6"),
    ) }

    /**
     * "M12 13h.01" draws the dot of the exclamation mark through round caps.
     */
    val exclamationmarkBubble: ImageVector by lazy { glyph("exclamationmark.bubble", R, arrayOf("M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z", "M12 7v3", "M12 13h.01")) }
    /**
     * These getters forward on every access; nothing is cached in this object.
     */
    val tray: ImageVector get() = HubSheetGlyphs.tray
    val sparklesTvFill: ImageVector get() = HubSheetGlyphs.sparklesTvFill
    val film: ImageVector get() = HubSheetGlyphs.film
    val tv: ImageVector get() = HubSheetGlyphs.tv
    val trash: ImageVector get() = HubSheetGlyphs.trash
    /**
     * Stroke widths are in viewport units, so they scale with the rendered size.
     */
    private const val R = 1.7f  // regular stroke width

    /** `key.fill`; its path data is missing, so it is a placeholder shape. */
    val keyFill: ImageVector by lazy { placeholderGlyph("key.fill") }

    private const val SB = 2.2f // bold stroke width

    private const val DEFAULT_SIZE = 24

    private const val DISC = "M12 2a10 10 0 1 0 0 20a10 10 0 1 0 0-20z"

    private const val TV = "M4 3.5h16a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-10a2 2 0 0 1 2-2z"

    private const val FOLDER = "M20 20a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2Z"

    /**
     * Builds an `ImageVector` from hand-authored SVG path data: first the filled
     * paths ([filled], `EvenOdd` so counters stay transparent), then the stroked [paths].
     */
    private fun glyph(
        name: String,
        stroke: Float,
        paths: Array<String>,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // The viewport matches the default dp size, so one path unit is one dp at 24dp. At 48dp, a
        // stroke of R renders 3.4dp wide.
        val vector = ImageVector.Builder(
            name = name,
            defaultWidth = DEFAULT_SIZE.dp,
            defaultHeight = DEFAULT_SIZE.dp,
            viewportWidth = DEFAULT_SIZE.toFloat(),
            viewportHeight = DEFAULT_SIZE.toFloat(),
        )
        // Filled paths are added before stroked ones, so strokes paint over fills. EvenOdd applies
        // per path: subpaths in one string cut holes, while separate strings overlay each other.
        filled.forEach { d ->
            vector.addPath(
                pathData = addPathNodes(d),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        // These paths get no fill, so their fill type has no visible effect. Round caps and joins
        // soften line ends and corners, and they turn tiny segments into dots.
        paths.forEach { d ->
            vector.addPath(
                pathData = addPathNodes(d),
                pathFillType = PathFillType.NonZero,
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return vector.build()
    }
}
