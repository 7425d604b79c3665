package ai.zallavel.desktop.settings

import ai.zallavel.desktop.theme.MacColors
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

/**
 * Line-art glyphs used by the automation settings, each built lazily as a
 * 24×24 vector image from baked path data.
 */
object AutomationGlyphs {
    /**
     * Widths are in viewport units, out of 24.
     */
    private const val R = 1.7f           // regular stroke width
    private const val SB = 2.2f          // heavier stroke for the medium-weight plus
    private const val B = 2.6f           // stroke for `chevron.up.chevron.down`

    /** Folder outline shared by the folder glyphs. */
    private const val FOLDER =
        "M20 20a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-7.9a2 2 0 0 1-1.69-.9L9.6 3.9A2 2 0 0 0 7.93 3H4a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2Z"

    /** Full-size disc shared by the filled circle glyphs. */
    private const val DISC = "M22 12a10 10 0 1 1-20 0a10 10 0 1 1 20 0z"

    /** `gearshape.2`: a large gear with a smaller one at its lower right. */
    val gearshape2: ImageVector by lazy {
        // Each circle is written as two half arcs because an SVG arc whose end point equals its
        // start point is dropped, so a single full-turn arc would draw nothing.
        glyph(
            "gearshape.2", R,
            // Large gear: rim, hub and eight teeth.
            "M14 10a5 5 0 1 1-10 0a5 5 0 1 1 10 0",
            "M11 10a2 2 0 1 1-4 0a2 2 0 1 1 4 0",
            "M9 3v2", "M9 15v2", "M2 10h2", "M14 10h2",
            "m4.05 5.05 1.4 1.4", "m12.55 13.55 1.4 1.4",
            "m4.05 14.95 1.4-1.4", "m12.55 6.45 1.4-1.4",
            // Small gear: rim and four teeth.
            "M20.6 17.5a2.6 2.6 0 1 1-5.2 0a2.6 2.6 0 1 1 5.2 0",
            "M18 13.6v1.3", "M18 20.1v1.3",
            "M14.1 17.5h1.3", "M20.6 17.5h1.3",
        )
    }

    /** `folder.badge.plus`: folder outline with a plus inside. */
    val folderBadgePlus: ImageVector by lazy {
        glyph(
            "folder.badge.plus", R,
            FOLDER,
            "M12 10v6", "M9 13h6",
        )
    }

    /** `folder.fill`: the folder shape, filled. */
    val folderFill: ImageVector by lazy {
        glyph(
            "folder.fill", R,
            filled = listOf(FOLDER),
        )
    }

    /** `minus.circle.fill`: a filled disc with a minus cut out. */
    val minusCircleFill: ImageVector by lazy {
        glyph(
            "minus.circle.fill", R,
            filled = listOf("$DISC M7 11h10v2H7z"),
        )
    }

    /** `info.circle.fill`: a filled disc with an "i" cut out. */
    val infoCircleFill: ImageVector by lazy {
        // The stem and the dot both lie inside the disc, so the even-odd fill cuts both out.
        glyph(
            "info.circle.fill", R,
            filled = listOf("$DISC M11 10.5h2v6.5h-2z M13.1 7.6a1.1 1.1 0 1 1-2.2 0a1.1 1.1 0 1 1 2.2 0z"),
        )
    }

    /** `archivebox`. */
    val archivebox: ImageVector by lazy {
        glyph(
            "archivebox", R,
            "M3 3h18a1 1 0 0 1 1 1v3a1 1 0 0 1-1 1H3a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1z",
            "M4 8v11a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8",
            "M10 12h4",
        )
    }

    /**
     * `text.badge.minus`: three text lines stroked, with the badge disc and its
     * minus drawn as a filled shape.
     */
    val textBadgeMinus: ImageVector by lazy {
        // The top text line starts at x=13 to clear the badge disc, which is centred at (6,6) with
        // radius 4 and so spans x 2 to 10.
        glyph(
            "text.badge.minus", R,
            "M13 6h8", "M3 13h18", "M3 19h18",
            filled = listOf("M10 6a4 4 0 1 1-8 0a4 4 0 1 1 8 0z M3.8 5.25h4.4v1.5H3.8z"),
        )
    }

    /** `timer`. */
    val timer: ImageVector by lazy {
        glyph(
            "timer", R,
            "M10 2h4", "m12 14 3-3", "M20 14a8 8 0 1 1-16 0a8 8 0 1 1 16 0",
        )
    }

    /** `trash.slash`: a trash can crossed by a diagonal slash. */
    val trashSlash: ImageVector by lazy {
        // The slash runs corner to corner, from (2,2) to (22,22), across the whole can.
        glyph(
            "trash.slash", R,
            "M3 6h18",
            "M19 6v14c0 1-1 2-2 2H7c-1 0-2-1-2-2V6",
            "M8 6V4c0-1 1-2 2-2h4c1 0 2 1 2 2v2",
            "m2 2 20 20",
        )
    }

    /** `captions.bubble`: a speech bubble with caption lines. */
    val captionsBubble: ImageVector by lazy {
        glyph(
            "captions.bubble", R,
            "M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z",
            "M7 8h3", "M12 8h5", "M7 12h6", "M15 12h2",
        )
    }

    /** `waveform.badge.magnifyingglass`: waveform bars with a magnifying glass. */
    val waveformBadgeMagnifyingglass: ImageVector by lazy {
        glyph(
            "waveform.badge.magnifyingglass", R,
            "M2 10v4", "M6 6v12", "M10 3v18", "M14 7v6",
            "M21 17a3 3 0 1 1-6 0a3 3 0 1 1 6 0", "m22.5 22.5-1.9-1.9",
        )
    }

    /** `list.bullet.indent`. */
    val listBulletIndent: ImageVector by lazy {
        glyph(
            "list.bullet.indent", R,
            "M3 5h2", "M8 5h13",
            "M7 12h2", "M12 12h9",
            "M7 19h2", "M12 19h9",
        )
    }

    /** `lock`. */
    val lock: ImageVector by lazy {
        glyph(
            "lock", R,
            "M5 11h14a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2z",
            "M7 11V7a5 5 0 0 1 10 0v4",
        )
    }

    /** `plus` at medium weight (the heavier stroke). */
    val plusMedium: ImageVector by lazy {
        // Differs from plus only in stroke width, 2.2 against 1.7 units.
        glyph(
            "plus", SB,
            "M5 12h14", "M12 5v14",
        )
    }

    /** `plus` at regular weight; same shape as [plusMedium] with the regular stroke. */
    val plus: ImageVector by lazy {
        glyph(
            "plus", R,
            "M5 12h14", "M12 5v14",
        )
    }

    /** `return`: the return-key arrow. */
    val returnKey: ImageVector by lazy {
        glyph(
            "return", R,
            "M20 4v7a4 4 0 0 1-4 4H4",
            "m9 10-5 5 5 5",
        )
    }

    /** `chevron.up.chevron.down`: stacked up and down chevrons. */
    val chevronUpChevronDown: ImageVector by lazy {
        // Uses the heaviest stroke, B at 2.6 units.
        glyph(
            "chevron.up.chevron.down", B,
            "m7 15 5 5 5-5",
            "m7 9 5-5 5 5",
        )
    }

    /**
     * Builds one monochrome glyph: [filled] paths use an even-odd fill, and
     * [paths] are stroked at [stroke] width with round caps and joins.
     */
    private fun glyph(
        name: String,
        stroke: Float,
        vararg paths: String,
        filled: List<String> = emptyList(),
    ): ImageVector {
        // Path coordinates are in a 0 to 24 viewport, and the image is scaled to IconSize.xl, so
        // the stroke widths scale with it.
        val b = ImageVector.Builder(
            name = name,
            defaultWidth = MacTokens.IconSize.xl,
            defaultHeight = MacTokens.IconSize.xl,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Fills are added before strokes, so any stroked path draws on top of them. Even-odd fill
        // makes a subpath that lies inside another into a hole: in minusCircleFill the bar M7
        // 11h10v2H7z sits inside the radius-10 disc, so it shows as a cut-out.
        filled.forEach { pathData ->
            b.addPath(
                pathData = addPathNodes(pathData),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(MacColors.black),
            )
        }
        // Each string becomes its own path, so separate strokes are never joined to one another,
        // and round caps finish every open end.
        paths.forEach { pathData ->
            b.addPath(
                pathData = addPathNodes(pathData),
                stroke = SolidColor(MacColors.black),
                strokeLineWidth = stroke,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
