package ai.zallavel.desktop.settings

/**
 * One rendered element of a policy document.
 */
internal sealed interface LegalBlock {
    /**
     * Every block kind carries exactly one text string and no child blocks.
     */
    val text: String

    data class Heading(override val text: String) : LegalBlock
    data class Subheading(override val text: String) : LegalBlock
    data class Paragraph(override val text: String) : LegalBlock
    data class Bullet(override val text: String) : LegalBlock
    /**
     * A nested bullet is its own flat block, not a child of a Bullet.
     */
    data class SubBullet(override val text: String) : LegalBlock
}
