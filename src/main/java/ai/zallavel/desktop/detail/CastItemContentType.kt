package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember

class CastItemContentType(private val items: List<CastMember>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up but unused; all cast items share one content type.
        items[index]
        // Out-of-range indexes still throw here, because the lookup runs first.
        return null
    }
}
