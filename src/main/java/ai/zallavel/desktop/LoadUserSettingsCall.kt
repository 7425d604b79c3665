package ai.zallavel.desktop

import org.json.JSONObject

// Loads the user settings for an id through the server's device-state client, resolved at call time.
internal class LoadUserSettingsCall : suspend (String) -> JSONObject {
    /**
     * Any failure from loadUserSettings reaches the caller unchanged.
     */
    override suspend fun invoke(p1: String): JSONObject =
        DesktopGraph.server.deviceState.loadUserSettings(p1)
}
