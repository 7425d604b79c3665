package ai.zallavel.desktop.integrations

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.SwiftCodable
import ai.zallavel.core.media.mdblist.MDBListConnection
import ai.zallavel.core.media.mdblist.MDBListService
import ai.zallavel.core.media.mdblist.MDBListUserList

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

/**
 * Connection state for a single MDBList integration.
 */
class MDBListPageState(
    val existingConnection: MDBListConnection?,
) {
    /**
     * Reusing the existing id makes a save overwrite that connection's record; a new connection
     * gets one id for the life of this state object.
     */
    val connectionId: String = existingConnection?.id ?: SwiftCodable.newUuidString()

    var apiKey by mutableStateOf("")
    var isTesting by mutableStateOf(false)
    var testResult by mutableStateOf<String?>(null)
    var isConnected by mutableStateOf(existingConnection?.isConnected ?: false)
    var username by mutableStateOf(existingConnection?.username)
    var isListsExpanded by mutableStateOf(true)
    var isSyncExpanded by mutableStateOf(true)
    var highlightApiKeyField by mutableStateOf(false)

    // Lists state (populated after the user tests the connection)
    var availableLists by mutableStateOf<List<MDBListUserList>>(emptyList())
    /**
     * Converting to a set collapses duplicate saved ids.
     */
    var selectedListIds by mutableStateOf<Set<Int>>(existingConnection?.selectedListIds?.toSet() ?: emptySet())
    var isFetchingLists by mutableStateOf(false)

    // Sync settings
    var syncEnabled by mutableStateOf(existingConnection?.syncEnabled ?: true)
    var syncIntervalMinutes by mutableStateOf(
        MDBListConnection.supportedSyncInterval(existingConnection?.syncIntervalMinutes),
    )

    /**
     * An empty selection counts as every fetched list.
     */
    val resolvedListCount: Int
        get() = if (selectedListIds.isEmpty()) availableLists.size else selectedListIds.size

    /**
     * Test the API key and then fetch the user's lists. Selects all fetched lists when
     * there is no existing connection or nothing is selected yet.
     */
    suspend fun testAndFetchLists(service: MDBListService) {
        isTesting = true
        testResult = null
        highlightApiKeyField = false
        try {
            val result = service.testConnection(apiKey)
            username = result
            isConnected = true
            testResult = "success:Connected to MDBList. Save Connection keeps it."

            // Fetch lists only after the key is valid.
            isFetchingLists = true
            try {
                val lists = service.fetchUserLists(apiKey)
                availableLists = lists
                // On a re-test, an existing connection keeps its saved selection unless that
                // selection is empty.
                if (existingConnection == null || selectedListIds.isEmpty()) {
                    selectedListIds = lists.map { it.id }.toSet()
                }
            } finally {
                // If the list fetch fails, the outer catch still marks the connection as failed,
                // even though the key test passed.
                isFetchingLists = false
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that a cancelled test is not reported as a failed
            // connection.
            throw ce
        } catch (e: Exception) {
            isConnected = false
            highlightApiKeyField = true
            testResult = "error:Connection failed: ${e.localizedDescriptionText()}"
        } finally {
            isTesting = false
        }
    }

    /**
     * Persist the API key + connection record. The synced lists are
     * `selectedListIds ∪ (persisted ids NOT in the visible [availableLists])` so a list
     * that was persisted before but isn't returned by the current fetch is NOT dropped on save.
     */
    fun saveConnection(service: MDBListService, onDone: () -> Unit) {
        isTesting = true
        try {
            service.saveApiKey(apiKey, connectionId)

            val availableIds = availableLists.map { it.id }.toSet()
            val persistedIds = existingConnection?.selectedListIds?.toSet() ?: emptySet()
            // Example: persisted {1,2,3}, fetched {2,3,4}, selected {4} gives hidden {1} and saved
            // {4,1}.
            val hiddenPersistedIds = persistedIds - availableIds
            val mergedListIds = (selectedListIds + hiddenPersistedIds).toList()

            service.setMdblistConnection(
                MDBListConnection(
                    id = connectionId,
                    isConnected = true,
                    username = username,
                    syncEnabled = syncEnabled,
                    syncIntervalMinutes = syncIntervalMinutes,
                    lastSyncDate = existingConnection?.lastSyncDate,
                    selectedListIds = mergedListIds,
                ),
            )

            AppLogger.info(
                "MDBList connection saved (lists: ${mergedListIds.size} selected [${selectedListIds.size} visible + ${hiddenPersistedIds.size} hidden], sync: ${if (syncEnabled) "enabled" else "disabled"})",
            )
            // onDone runs only after the key and the connection record are both written without
            // throwing.
            onDone()
        } catch (e: Exception) {
            testResult = "error:Failed to save: ${e.localizedDescriptionText()}"
        }
        isTesting = false
    }
}
