/*
 * Gathers the app's shared glyphs behind one object so callers don't need to know which glyph
 * object draws each one. The plain getters forward to the object that holds the path data on every
 * read. No copy is kept, so they always match that source. The `by lazy` members are each built
 * once by placeholderGlyph on first access and then reused. The dotted string passed in becomes
 * only the vector's name. Callers always go through the property names, which don't have to mirror
 * that string.
 */
package ai.zallavel.desktop.theme

import ai.zallavel.desktop.detail.DetailGlyphs
import ai.zallavel.desktop.onboarding.OnboardingGlyphs
import ai.zallavel.desktop.settings.AutomationGlyphs
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app-wide SF-named glyph set. Names another glyph object already draws are re-exported from
 * it; every other glyph is a [placeholderGlyph] built on first read.
 */
object MacGlyphs {
    // Re-exported from the glyph objects that hold their path data.
    val plus: ImageVector get() = AutomationGlyphs.plus
    /**
     * HubGlyphs and HubSheetGlyphs are used without an import, so they resolve from this package.
     */
    val trash: ImageVector get() = HubGlyphs.trash
    val docText: ImageVector get() = HubSheetGlyphs.docText
    val docOnDoc: ImageVector get() = HubGlyphs.docOnDoc
    val xmarkCircleFill: ImageVector get() = HubSheetGlyphs.xmarkCircleFill
    val checkmarkCircleFill: ImageVector get() = HubGlyphs.checkmarkCircleFill
    val arrowCounterclockwise: ImageVector get() = HubGlyphs.arrowCounterclockwise
    val arrowUturnBackward: ImageVector get() = HubGlyphs.arrowUturnBackward
    val arrowUturnForward: ImageVector get() = HubGlyphs.arrowUturnForward
    /**
     * ListsGlyphs.arrowClockwise reads the same DetailGlyphs member, so both objects hand out the
     * same vector.
     */
    val arrowClockwise: ImageVector get() = DetailGlyphs.arrowClockwise
    val exclamationTriangleFill: ImageVector get() = OnboardingGlyphs.exclamationTriangleFill
    /**
     * Spelled with a capital A, unlike every other member, so callers must write
     * MacGlyphs.ArrowRight.
     */
    val ArrowRight: ImageVector get() = OnboardingGlyphs.arrowRight
    /** `chevron.forward` is `chevron.right` in a left-to-right layout. */
    val chevronForward: ImageVector get() = chevronRight

    /**
     * A `by lazy` delegate in its default mode is synchronized, so concurrent first reads still
     * build one instance. Every later read returns that cached ImageVector. The string differs
     * from the property name here, as it does for exclamationShieldFill and wifiExclamation. Only
     * the string reaches the vector.
     */
    val magnifyingGlass: ImageVector by lazy { placeholderGlyph("magnifyingglass") }
    /**
     * chevronForward is declared above but reads this through a getter at access time. Declaration
     * order therefore doesn't matter, and both names return this one cached instance.
     */
    val chevronRight: ImageVector by lazy { placeholderGlyph("chevron.right") }
    val chevronLeft: ImageVector by lazy { placeholderGlyph("chevron.left") }
    val chevronDown: ImageVector by lazy { placeholderGlyph("chevron.down") }
    val checkmark: ImageVector by lazy { placeholderGlyph("checkmark") }
    /**
     * This is a separate disc, not derived from checkmarkCircleFill. That one comes from
     * HubGlyphs.
     */
    val checkmarkCircle: ImageVector by lazy { placeholderGlyph("checkmark.circle") }
    val checklist: ImageVector by lazy { placeholderGlyph("checklist") }
    val xmark: ImageVector by lazy { placeholderGlyph("xmark") }
    val minus: ImageVector by lazy { placeholderGlyph("minus") }
    val infoCircle: ImageVector by lazy { placeholderGlyph("info.circle") }
    val questionmarkCircle: ImageVector by lazy { placeholderGlyph("questionmark.circle") }
    val exclamationShieldFill: ImageVector by lazy { placeholderGlyph("exclamationmark.shield.fill") }
    /**
     * gearshape and gear are separate lazies. They give two distinct ImageVector objects even
     * though placeholderGlyph draws both the same way.
     */
    val gearshape: ImageVector by lazy { placeholderGlyph("gearshape") }
    val gear: ImageVector by lazy { placeholderGlyph("gear") }
    val wrench: ImageVector by lazy { placeholderGlyph("wrench") }
    val sliderHorizontal3: ImageVector by lazy { placeholderGlyph("slider.horizontal.3") }
    val wandAndStars: ImageVector by lazy { placeholderGlyph("wand.and.stars") }
    val paintpalette: ImageVector by lazy { placeholderGlyph("paintpalette") }
    val folder: ImageVector by lazy { placeholderGlyph("folder") }
    val folderFillBadgeGearshape: ImageVector by lazy { placeholderGlyph("folder.fill.badge.gearshape") }
    val docPlaintext: ImageVector by lazy { placeholderGlyph("doc.plaintext") }
    val listBulletRectangle: ImageVector by lazy { placeholderGlyph("list.bullet.rectangle") }
    val bookmark: ImageVector by lazy { placeholderGlyph("bookmark") }
    val flag: ImageVector by lazy { placeholderGlyph("flag") }
    val map: ImageVector by lazy { placeholderGlyph("map") }
    val globe: ImageVector by lazy { placeholderGlyph("globe") }
    val safari: ImageVector by lazy { placeholderGlyph("safari") }
    val link: ImageVector by lazy { placeholderGlyph("link") }
    val network: ImageVector by lazy { placeholderGlyph("network") }
    val serverRack: ImageVector by lazy { placeholderGlyph("server.rack") }
    val wifiExclamation: ImageVector by lazy { placeholderGlyph("wifi.exclamationmark") }
    val icloud: ImageVector by lazy { placeholderGlyph("icloud") }
    val iphone: ImageVector by lazy { placeholderGlyph("iphone") }
    val macwindow: ImageVector by lazy { placeholderGlyph("macwindow") }
    val keyboard: ImageVector by lazy { placeholderGlyph("keyboard") }
    val person: ImageVector by lazy { placeholderGlyph("person") }
    val person2Fill: ImageVector by lazy { placeholderGlyph("person.2.fill") }
    val personCropCircle: ImageVector by lazy { placeholderGlyph("person.crop.circle") }
    val handRaised: ImageVector by lazy { placeholderGlyph("hand.raised") }
    val brainHeadProfile: ImageVector by lazy { placeholderGlyph("brain.head.profile") }
    val eye: ImageVector by lazy { placeholderGlyph("eye") }
    val eyeSlash: ImageVector by lazy { placeholderGlyph("eye.slash") }
    val eyeSlashHeading: ImageVector by lazy { placeholderGlyph("eye.slash.heading") }
    val envelope: ImageVector by lazy { placeholderGlyph("envelope") }
    val bell: ImageVector by lazy { placeholderGlyph("bell") }
    val bolt: ImageVector by lazy { placeholderGlyph("bolt") }
    val creditcard: ImageVector by lazy { placeholderGlyph("creditcard") }
    val chartBar: ImageVector by lazy { placeholderGlyph("chart.bar") }
    val filmStack: ImageVector by lazy { placeholderGlyph("film.stack") }
    val playRectangle: ImageVector by lazy { placeholderGlyph("play.rectangle") }
    val clockArrowCirclepath: ImageVector by lazy { placeholderGlyph("clock.arrow.circlepath") }
    val arrowUpRight: ImageVector by lazy { placeholderGlyph("arrow.up.right") }
    val arrowDownToLine: ImageVector by lazy { placeholderGlyph("arrow.down.to.line") }
    /**
     * This circle variant is a lazy disc of its own. It shares no path data with the plain
     * arrowCounterclockwise, which comes from HubGlyphs. The same holds for
     * arrowUturnBackwardCircle below.
     */
    val arrowCounterclockwiseCircle: ImageVector by lazy { placeholderGlyph("arrow.counterclockwise.circle") }
    val arrowUturnBackwardCircle: ImageVector by lazy { placeholderGlyph("arrow.uturn.backward.circle") }
}
