package ai.zallavel.core.rename

import ai.zallavel.core.net.ServerTransport
import ai.zallavel.core.net.intOrNull
import java.util.Base64
import org.json.JSONObject

/**
 * The app server's AI service (`v1/ai/...`), which reads what a file name means when the local
 * parse finds no match, and names the language spoken in an audio sample. The server keeps the
 * file names it is sent for a limited time to check renames.
 */
class OpenAIClient(
    private val transport: ServerTransport,
    private val clientID: String,
    private val appVersion: String,
) {
    /** What the service read from a file name. */
    data class Identification(
        val title: String,
        val mediaType: MediaType,
        val year: Int?,
        val season: Int?,
        val episode: Int?,
    )

    /**
     * `POST v1/ai/identify` `{client_id, app_version, filename, parent_folder}` →
     * `{title, media_type: movie|series|anime, year?, season?, episode?}`. Null when the service
     * could not tell. Throws [ai.zallavel.core.net.OrgoNetworkException] when it can't be reached and
     * [ai.zallavel.core.net.OrgoApiException] when it refuses.
     */
    suspend fun identify(fileName: String, parentFolder: String?): Identification? {
        val body = base().put("filename", fileName).putOpt("parent_folder", parentFolder)
        val json = post("v1/ai/identify", body)
        val title = json.optString("title").takeIf { it.isNotBlank() } ?: return null
        val type = MediaType.entries.firstOrNull { it.name == json.optString("media_type") } ?: return null
        return Identification(title, type, json.intOrNull("year"), json.intOrNull("season"), json.intOrNull("episode"))
    }

    /**
     * `POST v1/ai/audio-language` `{client_id, app_version, audio_wav_base64}` → `{language}`: the
     * ISO 639-1 code of the language spoken in [wav] (a WAV file's bytes), or null when unclear.
     */
    suspend fun detectAudioLanguage(wav: ByteArray): String? {
        val body = base().put("audio_wav_base64", Base64.getEncoder().encodeToString(wav))
        return post("v1/ai/audio-language", body).optString("language").takeIf { it.isNotBlank() }
    }

    private fun base() = JSONObject().put("client_id", clientID).put("app_version", appVersion)

    private suspend fun post(path: String, body: JSONObject): JSONObject {
        val response = transport.perform("POST", path, body.toString(), label = LABEL)
        if (!response.isSuccess) throw response.failure()
        return response.body ?: JSONObject()
    }

    private companion object {
        const val LABEL = "AI"
    }
}
