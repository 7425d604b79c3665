package ai.zallavel.desktop

import org.json.JSONObject

internal class SaveUserSettingsCall : suspend (String, JSONObject, JSONObject, Double) -> JSONObject {

    /**
     * Arguments arrive as (id, values, stamps, nowMs) but saveUserSettings takes nowMs before
     * stamps; keep this reordering.
     */
    override suspend fun invoke(
        deviceId: String,
        values: JSONObject,
        stamps: JSONObject,
        nowMs: Double,
    ): JSONObject = DesktopGraph.server.deviceState.saveUserSettings(deviceId, values, nowMs, stamps)
}
