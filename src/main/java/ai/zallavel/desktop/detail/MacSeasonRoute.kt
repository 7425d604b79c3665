package ai.zallavel.desktop.detail

import java.util.UUID

/** Navigation payload for the Mac season detail page. */
data class MacSeasonRoute(
    val seriesId: Int,
    val seriesTitle: String,
    val seasonNumber: Int,
    val seasonName: String?,
    val posterPath: String?,
    val watchlistItemId: UUID?,
    val sonarrId: Int?,
)
