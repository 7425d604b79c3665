package ai.zallavel.desktop.discover

/**
 * Maps an item index of the poster row to the content type of the item at that index.
 */
private class DiscoverPosterRowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
