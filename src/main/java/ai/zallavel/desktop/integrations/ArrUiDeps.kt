package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrAppLinker
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.arr.RadarrService
import ai.zallavel.core.arr.SonarrService
import ai.zallavel.core.arr.TrashGuidesService
import ai.zallavel.core.settings.SettingsStore

/**
 * The services the arr UI depends on.
 */
class ArrUiDeps(
    val settings: SettingsStore,
    val connections: ArrConnections,
    val radarr: RadarrService,
    val sonarr: SonarrService,
    val prowlarr: ProwlarrService,
    val trashGuides: TrashGuidesService,
    val appLinker: ProwlarrAppLinker,
)
