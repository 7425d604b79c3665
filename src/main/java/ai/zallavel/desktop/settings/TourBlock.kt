package ai.zallavel.desktop.settings

/** One block of body content inside a [TourCopy] — paragraph, bullets, or hint. */
sealed interface TourBlock {
    /**
     * Data classes, so blocks with equal text or items compare equal.
     */
    data class Paragraph(val text: String) : TourBlock
    data class Bullets(val items: List<String>) : TourBlock
    data class Hint(val text: String) : TourBlock
}
