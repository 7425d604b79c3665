package ai.zallavel.desktop.detail.components

internal sealed class EpisodeOverlayPhase {
    data object Hidden : EpisodeOverlayPhase()
    data object Watch : EpisodeOverlayPhase()
    data class Request(val state: EpisodeRequestState) : EpisodeOverlayPhase()

    companion object {
        fun resolve(
            plexDataLoaded: Boolean,
            isInPlex: Boolean,
            hasAired: Boolean,
            isDownloading: Boolean,
            isSearching: Boolean,
            isRequesting: Boolean,
        ): EpisodeOverlayPhase = when {
            // Order matters: nothing shows until Plex data loads, and an item already in Plex
            // shows Watch even if it has not aired.
            !plexDataLoaded -> Hidden
            isInPlex -> Watch
            !hasAired -> Hidden
            // Downloading outranks searching, which outranks requesting.
            isDownloading -> Request(EpisodeRequestState.downloading)
            isSearching -> Request(EpisodeRequestState.searching)
            else -> Request(
                if (isRequesting) EpisodeRequestState.requesting else EpisodeRequestState.available,
            )
        }
    }
}
