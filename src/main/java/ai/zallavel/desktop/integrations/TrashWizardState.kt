package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class TrashWizardState(val serverType: ArrServerType) {
    var isApplying by mutableStateOf(false)
    var result by mutableStateOf<String?>(null)
    var hasError by mutableStateOf(false)
    var needsRootFolder by mutableStateOf(false)
    var rootFolderPath by mutableStateOf("")
    var isCreatingRootFolder by mutableStateOf(false)
    var isConfirmingOverride by mutableStateOf(false)
    var qualityTier by mutableStateOf(TrashQualityTier.HD_1080P)
    var animePreference by mutableStateOf(TrashAnimeAudio.SUBBED)
    var minimumAvailability by mutableStateOf(TrashMinimumAvailability.RELEASED)
    var monitorType by mutableStateOf(TrashMonitorType.ALL)
    var searchOnAdd by mutableStateOf(true)
    var syncMode by mutableStateOf(SyncMode.ONE_WAY)

    private var initialQualityTier = qualityTier
    private var initialAnimePreference = animePreference
    private var initialMinimumAvailability = minimumAvailability
    private var initialMonitorType = monitorType
    private var initialSearchOnAdd = searchOnAdd
    private var initialSyncMode = syncMode

    /**
     * A whitespace-only path counts as missing when a root folder is required.
     */
    fun isApplyDisabled(hasConnection: Boolean): Boolean =
        isApplying ||
            isCreatingRootFolder ||
            !hasConnection ||
            (needsRootFolder && rootFolderPath.isBlank())

    val applyTitle: String
        get() = when {
            isApplying -> "Applying..."
            isCreatingRootFolder -> "Creating Root Folder..."
            else -> "Apply Settings"
        }

    fun load(radarr: RadarrConnection?, sonarr: SonarrConnection?) {
        // Sonarr skips minimum availability and Radarr skips anime preference and monitor type.
        // Those fields keep their prior values and do not affect hasChanges.
        if (serverType == ArrServerType.SONARR) {
            // With no connection the defaults stay. Null or unrecognised stored values keep the
            // current field value instead of resetting it.
            sonarr?.let { connection ->
                TrashQualityTier.of(connection.qualityTier)?.let { qualityTier = it }
                TrashAnimeAudio.of(connection.effectiveAnimePreference)?.let { animePreference = it }
                TrashMonitorType.of(connection.monitorType)?.let { monitorType = it }
                connection.searchOnAdd?.let { searchOnAdd = it }
                // Assigned unconditionally, unlike the other fields, which change only when a
                // valid value is stored.
                syncMode = connection.syncMode
            }
        } else {
            radarr?.let { connection ->
                TrashQualityTier.of(connection.qualityTier)?.let { qualityTier = it }
                TrashMinimumAvailability.of(connection.defaultMinimumAvailability)?.let { minimumAvailability = it }
                connection.searchOnAdd?.let { searchOnAdd = it }
                syncMode = connection.syncMode
            }
        }
        // Takes the baseline after stored values are applied, so a freshly loaded connection does
        // not report changes.
        snapshotInitialValues()
    }

    /**
     * Makes the current values the new baseline, so hasChanges is false until another edit.
     */
    fun snapshotInitialValues() {
        initialQualityTier = qualityTier
        initialAnimePreference = animePreference
        initialMinimumAvailability = minimumAvailability
        initialMonitorType = monitorType
        initialSearchOnAdd = searchOnAdd
        initialSyncMode = syncMode
    }

    fun hasChanges(): Boolean =
        qualityTier != initialQualityTier ||
            animePreference != initialAnimePreference ||
            minimumAvailability != initialMinimumAvailability ||
            monitorType != initialMonitorType ||
            searchOnAdd != initialSearchOnAdd ||
            syncMode != initialSyncMode
}
