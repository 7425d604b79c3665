package ai.zallavel.desktop.plan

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
 * SF-named glyphs used by the plan panel.
 *
 * Names already available in [MacGlyphs] or [HubGlyphs] are re-exported; the
 * rest are built here on a 24×24 canvas from stroked and even-odd filled paths.
 */
internal object PlanGlyphs {
    // Re-exported from MacGlyphs.
    val creditcard: ImageVector get() = MacGlyphs.creditcard
    /**
     * These are getters, so each read returns whatever the source object currently holds.
     */
    val iphone: ImageVector get() = MacGlyphs.iphone
    val folderBadgeGearshape: ImageVector get() = MacGlyphs.folderFillBadgeGearshape
    val folder: ImageVector get() = MacGlyphs.folder
    val bell: ImageVector get() = MacGlyphs.bell
    val sliderHorizontal3: ImageVector get() = MacGlyphs.sliderHorizontal3
    val wandAndStars: ImageVector get() = MacGlyphs.wandAndStars

    // Re-exported from HubGlyphs.
    val tv: ImageVector get() = HubGlyphs.tv

    // Re-exported from MacGlyphs.
    val handRaised: ImageVector get() = MacGlyphs.handRaised

    val person2Fill: ImageVector get() = MacGlyphs.person2Fill
    val exclamationTriangleFill: ImageVector get() = MacGlyphs.exclamationTriangleFill

    /**
     * Stroke widths are in 24-unit viewport units, not pixels.
     */
    private const val R = 1.7f // regular stroke weight
    private const val B = 2.6f // bold stroke weight (waveform, checkmarkBold)

    // 10-radius circle ring shared by the circle glyphs.
    private const val CIRCLE =
        "M22 12a10 10 0 1 1-20 0a10 10 0 1 1 20 0"

    /**
     * Fills are added before strokes, so every stroked path paints over the filled ones. The 24×24
     * viewport is scaled to MacTokens.IconSize.xl, so stroke widths are in viewport units and
     * scale with the icon.
     */
    private fun glyph(
        name: String,
        stroke: Float,
        paths: Array<String>,
        filled: List<String> = emptyList(),
    ): ImageVector =
        ImageVector.Builder(
            name,
            MacTokens.IconSize.xl,
            MacTokens.IconSize.xl,
            24f,
            24f,
        ).apply {
            // Even-odd fill turns any subpath inside another into a hole, whatever direction it is
            // drawn in.
            for (d in filled) {
                addPath(
                    pathData = addPathNodes(d),
                    pathFillType = PathFillType.EvenOdd,
                    fill = SolidColor(MacColors.black),
                )
            }
            // Round caps make near-zero segments such as "h.01" render as dots; with butt caps
            // they would vanish.
            for (d in paths) {
                addPath(
                    pathData = addPathNodes(d),
                    stroke = SolidColor(MacColors.black),
                    strokeLineWidth = stroke,
                    strokeLineCap = StrokeCap.Round,
                    strokeLineJoin = StrokeJoin.Round,
                )
            }
        }.build()

    // `desktopcomputer` — monitor with a stand.
    val desktopcomputer: ImageVector by lazy {
        // Each lazy glyph is built on first access and the same ImageVector is returned
        // afterwards.
        glyph(
            "desktopcomputer", R, arrayOf(
                "M4 3h16a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M8 21h8",
                "M12 17v4",
            ),
        )
    }

    // `person.3.fill` — three filled figures, the centre one larger.
    val person3Fill: ImageVector by lazy {
        // No stroked paths are given, so the stroke weight passed here has no effect.
        glyph(
            "person.3.fill", R, arrayOf(), listOf(
                "M12 4a3.25 3.25 0 1 1 0 6.5a3.25 3.25 0 1 1 0-6.5z",
                "M6 19.5c0-3 2.7-5.5 6-5.5s6 2.5 6 5.5a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1z",
                "M5 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
                "M19 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
                "M1 18.5c0-2.3 1.8-4.2 4.2-4.5a7 7 0 0 0-1.1 4.5v.5H1.5a.5.5 0 0 1-.5-.5z",
                "M23 18.5c0-2.3-1.8-4.2-4.2-4.5a7 7 0 0 1 1.1 4.5v.5h2.6a.5.5 0 0 0 .5-.5z",
            ),
        )
    }

    // `person.3` — outlined three-up figures.
    val person3: ImageVector by lazy {
        // The side figures' shoulders are open arcs, not closed shapes.
        glyph(
            "person.3", R, arrayOf(
                "M12 4a3.25 3.25 0 1 1 0 6.5a3.25 3.25 0 1 1 0-6.5z",
                "M6.5 20c0-3 2.5-5.5 5.5-5.5s5.5 2.5 5.5 5.5z",
                "M5 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
                "M19 6.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5z",
                "M1.5 19c0-2.4 1.6-4.3 3.8-4.8",
                "M22.5 19c0-2.4-1.6-4.3-3.8-4.8",
            ),
        )
    }

    // `ticket` — rounded ticket body with side notches and a dashed
    // perforation line.
    val ticket: ImageVector by lazy {
        // The perforation is three 2-unit dashes at x=15 (y 5–7, 11–13, 17–19). The first and last
        // touch the body's top and bottom edges.
        glyph(
            "ticket", R, arrayOf(
                "M2 7a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v2.2a.6.6 0 0 1-.5.6a2.25 2.25 0 0 0 0 4.4a.6.6 0 0 1 .5.6V17a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-2.2a.6.6 0 0 1 .5-.6a2.25 2.25 0 0 0 0-4.4A.6.6 0 0 1 2 9.2z",
                "M15 5v2",
                "M15 11v2",
                "M15 17v2",
            ),
        )
    }

    // `list.star` — three list rows; the first bullet is a small star, the
    // others are dots.
    val listStar: ImageVector by lazy {
        // The second and third bullets are the dot segments; the star is a closed stroked outline.
        glyph(
            "list.star", R, arrayOf(
                "M11 6h10",
                "M11 12h10",
                "M11 18h10",
                "M5 3.5l.9 1.8 2 .3-1.45 1.4.35 2-1.8-.95-1.8.95.35-2L2.1 5.6l2-.3z",
                "M4 12h.01",
                "M4 18h.01",
            ),
        )
    }

    // `waveform` — a row of vertical level bars in the bold stroke.
    val waveform: ImageVector by lazy {
        // Every bar is centred on y=12, and the bars step 4.5 units across, from x=3 to x=21.
        glyph(
            "waveform", B, arrayOf(
                "M3 10v4",
                "M7.5 7v10",
                "M12 3v18",
                "M16.5 6v12",
                "M21 9.5v5",
            ),
        )
    }

    // `square.stack.3d.up` — three stacked isometric plates.
    val squareStack3dUp: ImageVector by lazy {
        glyph(
            "square.stack.3d.up", R, arrayOf(
                "M12 2.5l9 4.5-9 4.5-9-4.5z",
                "M3 12l9 4.5 9-4.5",
                "M3 17l9 4.5 9-4.5",
            ),
        )
    }

    // `ticket.fill` — the ticket body as a solid silhouette.
    val ticketFill: ImageVector by lazy {
        // Same outline as ticket, but filled, and without the perforation dashes.
        glyph(
            "ticket.fill", R, arrayOf(),
            listOf(
                "M2 7a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v2.2a.6.6 0 0 1-.5.6a2.25 2.25 0 0 0 0 4.4a.6.6 0 0 1 .5.6V17a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-2.2a.6.6 0 0 1 .5-.6a2.25 2.25 0 0 0 0-4.4A.6.6 0 0 1 2 9.2z",
            ),
        )
    }

    // `bell.fill` — filled bell body with a stroked clapper below.
    val bellFill: ImageVector by lazy {
        // The clapper arc sits at y=21, clear of the body that ends at y=17.
        glyph(
            "bell.fill", R, arrayOf(
                "M10.3 21a1.94 1.94 0 0 0 3.4 0",
            ),
            listOf(
                "M3.26 15.33A1 1 0 0 0 4 17h16a1 1 0 0 0 .74-1.67C19.41 13.96 18 12.5 18 8A6 6 0 0 0 6 8c0 4.5-1.41 5.96-2.74 7.33z",
            ),
        )
    }

    // `checkmark.bold` — a tick in the bold stroke.
    val checkmarkBold: ImageVector by lazy {
        glyph(
            "checkmark.bold", B, arrayOf(
                "M20 6L9 17l-5-5",
            ),
        )
    }

    // `arrow.up.circle.fill` — ring from [CIRCLE] with an upward arrow inside.
    val arrowUpCircleFill: ImageVector by lazy {
        // Ring and arrow are both stroked; the ring is listed first, so the arrow draws over it.
        glyph(
            "arrow.up.circle.fill", R, arrayOf(
                CIRCLE,
                "m16 12-4-4-4 4",
                "M12 16V8",
            ),
        )
    }

    // `arrow.triangle.2.circlepath.circle.fill` — two counter-rotating arcs
    // with arrowheads (top arc + upper-right head, bottom arc + lower-left
    // head) inside the [CIRCLE] ring.
    val manageCircleFill: ImageVector by lazy {
        // Both arcs have radius 4.5 around the centre (12,12), inside the 10-radius ring.
        glyph(
            "arrow.triangle.2.circlepath.circle.fill", R, arrayOf(
                "M7.5 12a4.5 4.5 0 0 1 7.7-3.2L16.5 10",
                "M16.5 7v3h-3",
                "M16.5 12a4.5 4.5 0 0 1-7.7 3.2L7.5 14",
                "M7.5 17v-3h3",
                CIRCLE,
            ),
        )
    }

    // `person.fill.checkmark` — filled person with a tick beside it.
    val personFillCheckmark: ImageVector by lazy {
        // The tick starts at x=16, where the body's right edge ends, so it does not overlap the
        // fill.
        glyph(
            "person.fill.checkmark", R, arrayOf(
                "m16 11 2 2 4-4",
            ),
            listOf(
                "M13 7a4 4 0 1 1-8 0a4 4 0 1 1 8 0",
                "M2 21v-2a4 4 0 0 1 4-4h6a4 4 0 0 1 4 4v2z",
            ),
        )
    }


    // `gift.fill` — filled lid and box halves under an outlined bow.
    val giftFill: ImageVector by lazy {
        // The two box halves leave a 2-unit gap at x 11–13 below the lid.
        glyph(
            "gift.fill", R, arrayOf(
                // Bow top lobes (outline).
                "M7.5 8a2.5 2.5 0 0 1 0-5A4.8 8 0 0 1 12 8a4.8 8 0 0 1 4.5-5a2.5 2.5 0 0 1 0 5",
            ),
            listOf(
                "M3 8h18v4H3z",
                "M5 13h6v8H7a2 2 0 0 1-2-2z",
                "M13 13h6v6a2 2 0 0 1-2 2h-4z",
            ),
        )
    }

    // `creditcard.fill` — card body with the stripe and label knocked out
    // (even-odd).
    val creditcardFill: ImageVector by lazy {
        // The card outline, stripe and label are drawn in the same direction, so non-zero filling
        // would fill them all; even-odd makes the stripe (y 8.5–11.5) and label holes.
        glyph(
            "creditcard.fill", R, arrayOf(), listOf(
                "M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM2 8.5h20v3H2zM5.5 15h4v1.5h-4z",
            ),
        )
    }
}
