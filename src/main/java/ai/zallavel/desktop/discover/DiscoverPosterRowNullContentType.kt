package ai.zallavel.desktop.discover

/**
 * Content type for poster row items: every item reports `null`, so all cards share one content type.
 */
internal object DiscoverPosterRowNullContentType : (Any?) -> Any? {
    /**
     * Every card reports the same type, so Compose can reuse any card's composition for another.
     */
    override fun invoke(p1: Any?) = null
}
