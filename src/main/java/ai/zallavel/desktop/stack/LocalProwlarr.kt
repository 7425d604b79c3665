package ai.zallavel.desktop.stack

import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.desktop.integrations.ArrRootFolders
import ai.zallavel.desktop.integrations.ArrUiDeps
import androidx.compose.runtime.internal.StabilityInferred
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Connect a Prowlarr installed on this PC, so the user never has to find and paste an API key.
 *
 * [adopt] runs only when Radarr/Sonarr is also this-PC-local.
 */
internal object LocalProwlarr {

    /**
     * Persists a verified Prowlarr connection and marks the local Prowlarr as saved.
     * Returns the *arr* id.
     */
    suspend fun save(arr: ArrUiDeps, url: String, apiKey: String): String {
        // Reuses the saved connection's id so a re-save overwrites it instead of adding a second
        // one.
        val id = arr.connections.prowlarr?.id ?: UUID.randomUUID().toString().uppercase()
        arr.prowlarr.saveAPIKeyVerified(apiKey, id)
        arr.connections.saveProwlarr(
            ProwlarrConnection(id = id, serverURL = url, isManagedUpkeep = true, addedAt = Instant.now()),
        )
        // Set last: if either save throws, the flag stays false and adopt can try again.
        arr.settings.localProwlarrSaved = true
        return id
    }

    /**
     * Connect to a Prowlarr already installed on this PC, using the API key and port from its
     * `config.xml` under [programData].
     *
     * Returns true only when Prowlarr was verified and saved by this call; false in demo mode,
     * when a Prowlarr is already saved, or when none could be connected.
     */
    suspend fun adopt(
        arr: ArrUiDeps,
        programData: File = File(System.getenv("ProgramData") ?: """C:\ProgramData"""),
    ): Boolean {
        if (arr.settings.isDemoMode) return false
        // Either the flag or an existing connection counts as already set up, so this never
        // replaces a Prowlarr the user saved.
        if (arr.settings.localProwlarrSaved || arr.connections.prowlarr != null) return false

        // Only when a connected Radarr or Sonarr runs on this PC.
        val serversTopDrive =
            arr.connections.radarr?.let { it.isConnected && ArrRootFolders.isLocal(it.serverURL) } == true ||
                arr.connections.sonarr?.let { it.isConnected && ArrRootFolders.isLocal(it.serverURL) } == true
        if (!serversTopDrive) return false

        val found = ArrConfigWriter.read(File(File(programData, "Prowlarr"), "config.xml")) ?: return false
        // A config without a port falls back to Prowlarr's default port.
        val url = "http://localhost:" + (found.second ?: ArrInstaller.defaultPort(StackService.Prowlarr))
        return try {
            // A failed test saves nothing.
            if (!arr.prowlarr.testConnection(url, found.first)) return false
            save(arr, url, found.first)
            AppLogger.info("[StackSetup] Prowlarr on this PC connected at $url")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.warning("[StackSetup] Prowlarr on this PC not connected: ${e.message ?: e}")
            false
        }
    }
}
