package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.ProwlarrAppLinkSource
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.RadarrConnection
import ai.zallavel.core.arr.SonarrConnection
import ai.zallavel.core.settings.SettingsStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The desktop's Radarr, Sonarr and Prowlarr connections, loaded from and saved to
 * [SettingsStore].
 */
class ArrConnections(
    private val settings: SettingsStore,
) : ProwlarrAppLinkSource {

    // Each mirror is saved to settings as JSON from the moment it changes, not when a screen
    // closes.
    var radarr: RadarrConnection? by mutableStateOf(
        RadarrConnection.fromJsonString(settings.radarrConnectionJson),
    )
        private set
    var sonarr: SonarrConnection? by mutableStateOf(
        SonarrConnection.fromJsonString(settings.sonarrConnectionJson),
    )
        private set
    var prowlarr: ProwlarrConnection? by mutableStateOf(
        ProwlarrConnection.fromJsonString(settings.prowlarrConnectionJson),
    )
        private set

    /** The connection that was in place before a demo, held even when it was null, so it can be put back exactly. */
    private class Held<T>(val value: T?)

    /**
     * A null holder means no demo is showing, while a holder with a null value means a demo is
     * showing over no real connection. This is why the holders are wrapped rather than plain
     * nullable fields.
     */
    private var preDemoRadarr: Held<RadarrConnection>? = null
    private var preDemoSonarr: Held<SonarrConnection>? = null
    private var preDemoProwlarr: Held<ProwlarrConnection>? = null
    /**
     * Writes carrying one of these ids are demo writes and never replace the held real connection.
     */
    private val demoConnectionIds = mutableSetOf<String>()
    /**
     * The order is Prowlarr, Radarr, Sonarr, which is not the order the properties are declared
     * in.
     */
    private val _changes = MutableStateFlow(Triple(prowlarr, radarr, sonarr))
    val changes: StateFlow<Triple<ProwlarrConnection?, RadarrConnection?, SonarrConnection?>> =
        _changes.asStateFlow()

    /** The connection the user ACTUALLY has, before any demo was put over it. */
    val realRadarr: RadarrConnection? get() = preDemoRadarr.let { if (it != null) it.value else radarr }
    val realSonarr: SonarrConnection? get() = preDemoSonarr.let { if (it != null) it.value else sonarr }
    val realProwlarr: ProwlarrConnection? get() = preDemoProwlarr.let { if (it != null) it.value else prowlarr }

    /** Whether a demo is showing instead of what the user connected. */
    override fun isDemoMode() = settings.isDemoMode

    /**
     * These getters return what is showing, so during a demo the link source sees the demo
     * connections.
     */
    override val prowlarrConnection: ProwlarrConnection? get() = prowlarr
    override val radarrConnection: RadarrConnection? get() = radarr
    override val sonarrConnection: SonarrConnection? get() = sonarr

    fun saveRadarr(value: RadarrConnection?) {
        radarr = value
        // A write the user makes while a demo is showing takes the demo over: hold what it
        // replaced. A write to the demo's own connection must not take it over, or the held real
        // value is lost.
        if (isRealConnectionWrite(value?.id, preDemoRadarr != null)) preDemoRadarr = Held(value)
        // This persists the real connection rather than the one showing, so demo connections never
        // reach settings.
        settings.radarrConnectionJson = realRadarr?.toJson()?.toString()
        emit()
    }

    fun saveSonarr(value: SonarrConnection?) {
        sonarr = value
        if (isRealConnectionWrite(value?.id, preDemoSonarr != null)) preDemoSonarr = Held(value)
        settings.sonarrConnectionJson = realSonarr?.toJson()?.toString()
        emit()
    }

    fun saveProwlarr(value: ProwlarrConnection?) {
        prowlarr = value
        if (isRealConnectionWrite(value?.id, preDemoProwlarr != null)) {
            preDemoProwlarr = Held(value)
        }
        settings.prowlarrConnectionJson = realProwlarr?.toJson()?.toString()
        emit()
    }

    /** Puts demo connections over the real ones, holding the real ones so they can be restored. */
    fun injectDemoConnections() {
        // Only the first call holds the originals. A repeat call leaves them as they are, so the
        // demo is not held as if it were real.
        if (preDemoRadarr == null) {
            preDemoRadarr = Held(radarr)
            preDemoSonarr = Held(sonarr)
            preDemoProwlarr = Held(prowlarr)
        }
        val demoRadarr = RadarrConnection(
            name = "Radarr",
            serverURL = "http://localhost:7878",
            isConnected = true,
            qualityProfileId = 1,
            rootFolderPath = "/movies",
        )
        // The id is registered before saving, so the save treats the write as a demo write.
        demoConnectionIds += demoRadarr.id
        saveRadarr(demoRadarr)
        val demoSonarr = SonarrConnection(
            name = "Sonarr",
            serverURL = "http://localhost:8989",
            isConnected = true,
            qualityProfileId = 1,
            rootFolderPath = "/tv",
        )
        demoConnectionIds += demoSonarr.id
        saveSonarr(demoSonarr)
        val demoProwlarr = ProwlarrConnection(name = "Prowlarr", serverURL = "http://localhost:9696")
        demoConnectionIds += demoProwlarr.id
        saveProwlarr(demoProwlarr)
    }

    fun clearDemoConnections() {
        // Restoring goes through save while the holder is still set, so settings receive the held
        // value. The holders are dropped only afterwards.
        preDemoRadarr?.let { saveRadarr(it.value) }
        preDemoSonarr?.let { saveSonarr(it.value) }
        preDemoProwlarr?.let { saveProwlarr(it.value) }
        preDemoRadarr = null
        preDemoSonarr = null
        preDemoProwlarr = null
        demoConnectionIds.clear()
    }

    /**
     * Is this write one the user made, as opposed to one a demo mount made?
     *
     * `overlayActive` is measured by the caller before writing.
     */
    private fun isRealConnectionWrite(id: String?, overlayActive: Boolean): Boolean =
        overlayActive && id != null && id !in demoConnectionIds

    private fun emit() {
        _changes.value = Triple(prowlarr, radarr, sonarr)
    }
}
