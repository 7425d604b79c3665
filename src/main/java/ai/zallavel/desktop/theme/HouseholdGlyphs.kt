package ai.zallavel.desktop.theme

import ai.zallavel.desktop.discover.DiscoverGlyphs
import ai.zallavel.desktop.integrations.JellyfinGlyphs
import ai.zallavel.desktop.onboarding.OnboardingGlyphs
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.concurrent.ConcurrentHashMap

/**
 * Glyphs of the household page, roster and add-member wizard, plus [icon] for member avatar icon
 * names. Names another glyph object draws are re-exported; the rest are placeholders.
 */
object HouseholdGlyphs {
    val person: ImageVector get() = MacGlyphs.person
    val personCropCircle: ImageVector get() = MacGlyphs.personCropCircle
    val pencil: ImageVector get() = DiscoverGlyphs.pencil
    val circle: ImageVector get() = OnboardingGlyphs.circle
    val playRectangleOnRectangle: ImageVector get() = JellyfinGlyphs.playRectangleOnRectangle

    val playTv: ImageVector by lazy { placeholderGlyph("play.tv") }
    val personBadgePlus: ImageVector by lazy { placeholderGlyph("person.badge.plus") }
    val person2Slash: ImageVector by lazy { placeholderGlyph("person.2.slash") }
    val squareAndArrowUp: ImageVector by lazy { placeholderGlyph("square.and.arrow.up") }
    val eyeTriangleBadge: ImageVector by lazy { placeholderGlyph("eye.trianglebadge.exclamationmark") }
    val crown: ImageVector by lazy { placeholderGlyph("crown") }
    val PartyPopper: ImageVector by lazy { placeholderGlyph("party.popper") }

    /** Avatar glyphs built for icon names other than the ones mapped in [icon]. */
    private val avatars = ConcurrentHashMap<String, ImageVector>()

    /** The glyph for a member's avatar icon name; no name draws the default "person.fill". */
    fun icon(name: String?): ImageVector = when (name) {
        null, "person.fill" -> DetailComponentGlyphs.personFill
        "crown.fill" -> crown
        "envelope" -> MacGlyphs.envelope
        else -> avatars.getOrPut(name) { placeholderGlyph(name) }
    }
}
