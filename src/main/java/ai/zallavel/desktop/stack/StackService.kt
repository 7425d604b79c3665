package ai.zallavel.desktop.stack

/**
 * The services the wizard knows how to lay down.
 *
 * @param repo the `owner/name` release source, or null where there is no release to pin.
 */
enum class StackService(val displayName: String, internal val repo: String?) {
    /**
     * Plex Media Server and Jellyfin have a null repo, so no release is pinned for them.
     */
    Radarr("Radarr", "Radarr/Radarr"),
    Sonarr("Sonarr", "Sonarr/Sonarr"),
    Prowlarr("Prowlarr", "Prowlarr/Prowlarr"),
    FlareSolverr("FlareSolverr", "FlareSolverr/FlareSolverr"),
    QBittorrent("qBittorrent", "qbittorrent/qBittorrent"),
    PlexMediaServer("Plex Media Server", null),
    Jellyfin("Jellyfin", null);

    /**
     * This must name the same services as mediaServers.
     */
    fun isMediaServer() = this == PlexMediaServer || this == Jellyfin

    /**
     * choosable yields Radarr, Sonarr, Prowlarr, QBittorrent in declaration order, so reordering
     * the entries reorders it.
     */
    companion object {
        /** Services the user can pick: everything except FlareSolverr and the media servers. */
        val choosable get() = entries.filter { it != FlareSolverr && !it.isMediaServer() }

        /** The media servers the wizard knows about. */
        val mediaServers get() = listOf(PlexMediaServer, Jellyfin)
    }
}
