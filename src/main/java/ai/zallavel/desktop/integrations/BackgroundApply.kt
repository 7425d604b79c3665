package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.arr.SyncMode

/**
 * A background apply's resolved server and TRaSH policy as one value.
 */
internal class BackgroundApply(
    val serverType: ArrServerType,
    /** The radarr connection the apply targets. */
    val radarrConnection: RadarrConnection?,
    val sonarrConnection: SonarrConnection?,
    /** The effective TRaSH policy. */
    val qualityTier: TrashQualityTier,
    val animePreference: TrashAnimeAudio,
    val minimumAvailability: TrashMinimumAvailability,
    val monitorType: TrashMonitorType,
    val searchOnAdd: Boolean,
    val upgradeExistingFiles: Boolean,
    val syncMode: SyncMode,
)
