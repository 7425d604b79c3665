package ai.zallavel.desktop.detail

import ai.zallavel.core.tmdb.CastMember

class CastItemKey(
    private val key: (Int, CastMember) -> Any,
    private val items: List<CastMember>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key receives both position and member.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
