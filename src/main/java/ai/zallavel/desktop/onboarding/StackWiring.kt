package ai.zallavel.desktop.onboarding

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.MediaHttp
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.desktop.integrations.ArrRootFolders
import ai.zallavel.desktop.integrations.ArrUiDeps
import ai.zallavel.desktop.stack.ArrInstaller
import ai.zallavel.desktop.stack.ElevatedInstaller
import ai.zallavel.desktop.stack.HelperInstaller
import ai.zallavel.desktop.stack.JellyfinReadGrant
import ai.zallavel.desktop.stack.LocalProwlarr
import ai.zallavel.desktop.stack.MediaServerFirewall
import ai.zallavel.desktop.stack.MediaServerInstaller
import ai.zallavel.desktop.stack.PlexPreClaim
import ai.zallavel.desktop.stack.StackInstallers
import ai.zallavel.desktop.stack.StackJournal
import ai.zallavel.desktop.stack.StackLinker
import ai.zallavel.desktop.stack.StackRollback
import ai.zallavel.desktop.stack.StackService
import java.io.File
import okhttp3.OkHttpClient

/**
 * Onboarding installers / media-server wiring: builds the installer graph, the media-server
 * firewall and the library set used during stack setup.
 */
object StackWiring {

    /**
     * Builds the onboarding installers from the shared [root] folder and the live UI deps —
     * the arr-stack / helper / media-server installers plus the library linker. Arr connections
     * are saved through [LocalProwlarr] for Prowlarr and through the service setup path for the
     * rest; a rollback forgets the connection again.
     *
     * The media server gets Plex's pre-claim token seeded before launch, and every installed
     * server is marked pending in the firewall folder.
     */
    fun installer(root: File, arr: ArrUiDeps, store: SettingsStore,
                  client: OkHttpClient = OkHttpClient(),
                  start: (File) -> Process = ArrInstaller::startAsYou,
                  plexToken: () -> String? = { null }): StackInstallers {
        // The arr, helper and media-server installers all share one journal, and rollback reads
        // from it. A single rollback can then unwind steps from any of them.
        val journal = StackJournal(File(root, "journal.json"))
        // This is kept apart from the firewall's "elevated-firewall" folder, so install steps and
        // firewall steps use separate elevated installers.
        val elevated = ElevatedInstaller(File(root, "elevated"))
        // The rollback callback only unwinds UI connections. What it does depends on forget, which
        // ignores non-Arr services.
        val rollback = StackRollback(journal, elevated) { service, connectionId ->
            forget(arr, service, connectionId)
        }
        return StackInstallers(
            arr = ArrInstaller(root, journal, elevated, rollback, client, { service, base, key ->
                if (service == StackService.Prowlarr) LocalProwlarr.save(arr, base, key)
                else saveArrConnection(orchestratorService(service), base, key, setThisPc = false, arr, store)
            }, start = start),
            helper = HelperInstaller(journal, elevated, rollback, client, start = start,
                savePath = { ArrRootFolders.seedInbox(store) }),
            mediaServer = MediaServerInstaller(journal, elevated, rollback,
                MediaServerInstaller.okHttpFetch(client),
                beforeInstall = { service ->
                    if (service == StackService.PlexMediaServer) PlexPreClaim.seed(plexToken())
                    else null
                },
                installed = { service ->
                    MediaServerFirewall.markPending(MediaServerFirewall.folder(root), service)
                }),
            linker = StackLinker(client, letJellyfinRead = JellyfinReadGrant,
                libraries = { mediaLibraries(store) })
        )
    }

    /** The media-server firewall for the install [root]: its marker folder, an elevated
     *  installer in `elevated-firewall`, and an owner check over [http]. */
    fun mediaServerFirewall(root: File, http: MediaHttp): MediaServerFirewall {
        // This is the same folder the installer's `installed` callback writes to, so servers marked
        // pending at install time are visible to this firewall.
        val folder = MediaServerFirewall.folder(root)
        return MediaServerFirewall(
            dir = folder,
            elevated = ElevatedInstaller(File(root, "elevated-firewall")),
            hasOwner = MediaServerFirewall.ownerCheck(http)
        )
    }

    /** The desktop's library set for [StackLinker]: each configured target pairs with the
     *  content kind its own mirror manages and the label the library gets in the server.
     *  Unconfigured or blank targets are skipped — nothing to point. */
    fun mediaLibraries(store: SettingsStore): List<StackLinker.Library> = listOfNotNull(
        store.moviesTargetFolder?.takeIf { it.isNotBlank() }
            ?.let { StackLinker.Library("Movies", StackLinker.Kind.Movies, it) },
        store.seriesTargetFolder?.takeIf { it.isNotBlank() }
            ?.let { StackLinker.Library("TV Shows", StackLinker.Kind.Shows, it) },
        store.animeTargetFolder?.takeIf { it.isNotBlank() }
            ?.let { StackLinker.Library("Anime", StackLinker.Kind.Shows, it) })

    /** Creates the Videos\Movies, Videos\TV Shows and Videos\Anime folders and points each
     *  mirror at its folder, so a fresh setup needs no manual media paths. Runs only when the
     *  store points at no library: once any folder is set the user owns the library set and
     *  this never re-adds a deliberately removed one. Returns whether the targets were set. */
    fun seedLibraryFolders(store: SettingsStore,
                           videos: File = File(System.getProperty("user.home"), "Videos")): Boolean {
        // Any one configured target, even a single one, skips seeding. A library the user removed
        // on purpose is therefore never recreated here.
        if (mediaLibraries(store).isNotEmpty()) return false
        // This order is relied on below: index 0 is Movies, 1 is TV Shows and 2 is Anime.
        val made = listOf("Movies", "TV Shows", "Anime").map { File(videos, it) }
        // A folder that already exists counts as ready, since mkdirs returns false for it. Any
        // folder that is neither a directory nor creatable aborts the whole seed with nothing
        // stored. Because any stops at the first failure, folders made before that point stay on
        // disk.
        if (made.any { !it.isDirectory && !it.mkdirs() }) {
            AppLogger.error("[StackSetup] Could not create the Movies, TV Shows and Anime folders in ${videos.path}")
            return false
        }
        store.moviesTargetFolder = made[0].path; store.autoMoveMovies = true
        store.seriesTargetFolder = made[1].path; store.autoMoveSeries = true
        store.animeTargetFolder = made[2].path; store.autoMoveAnime = true
        AppLogger.info("[StackSetup] Movies, TV Shows and Anime folders set in ${videos.path}")
        return true
    }

    /** Stack service -> orchestrator service, matched by enum constant name. */
    private fun orchestratorService(service: StackService): ExpressSetupOrchestrator.Service =
        ExpressSetupOrchestrator.Service.valueOf(service.name)

    /** Best-effort forget of a just-connected Arr on rollback, via [ArrUiDeps]. */
    private fun forget(arr: ArrUiDeps, service: StackService, connectionId: String) {
        // Each Arr drops its stored API key for the connection id first, then clears the saved
        // connection if it matches.
        when (service) {
            StackService.Radarr -> {
                arr.radarr.deleteAPIKey(connectionId)
                // The saved connection is cleared only while it is still the one being rolled
                // back. A different connection saved since then is left in place.
                if (arr.connections.radarr?.id == connectionId) arr.connections.saveRadarr(null)
            }
            StackService.Sonarr -> {
                arr.sonarr.deleteAPIKey(connectionId)
                if (arr.connections.sonarr?.id == connectionId) arr.connections.saveSonarr(null)
            }
            StackService.Prowlarr -> {
                arr.prowlarr.deleteAPIKey(connectionId)
                if (arr.connections.prowlarr?.id == connectionId) arr.connections.saveProwlarr(null)
            }
            // Non-Arr elements have no UI connection to unwind.
            else -> Unit
        }
    }
}
