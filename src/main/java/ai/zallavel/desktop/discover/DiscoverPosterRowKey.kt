package ai.zallavel.desktop.discover

/**
 * Maps an item index of the poster row to the key of the item at that index.
 */
private class DiscoverPosterRowKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
