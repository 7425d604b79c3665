package ai.zallavel.desktop

// Looks up the API key for an id from Sonarr. `DesktopGraph.sonarr` is read on every call rather than
// captured when the lookup is created.
internal class ArrLinkerKeyLookup : suspend (String) -> String {
    /**
     * Exceptions from getAPIKey reach the caller; nothing is caught here.
     */
    override suspend fun invoke(p1: String): String = DesktopGraph.sonarr.getAPIKey(p1)
}
