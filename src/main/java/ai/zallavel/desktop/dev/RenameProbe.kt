package ai.zallavel.desktop.dev

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.rename.AppRenamerEngine
import ai.zallavel.core.rename.MediaAssetProbe
import ai.zallavel.core.rename.OpenAIClient
import ai.zallavel.core.rename.RenameMatchingSeams
import ai.zallavel.core.rename.RenamerInputFile
import ai.zallavel.core.rename.RenamerStreamItem
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SealedSecureStore
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.DesktopBuildKind
import ai.zallavel.desktop.DesktopSecrets
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.toList

/**
 * GUI-free end-to-end probe of the shared renamer engine: an
 * [AppRenamerEngine] driven from a plain `main`, with no window.
 *
 * **Never pass the app's own data folder** (`DesktopPlatform
 * .dataDirectory`); the probe refuses to run there. `args[0]` is a
 * scratch folder that holds the probe's own stores and the empty
 * scratch files to rename; `args[1]` is the corpus TSV
 * (`<filename>\t<Mac-output-name>` per line). Each result is printed
 * as SAME or DIFF against the Mac name, followed by a count.
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: RenameProbe <probe data folder> <corpus.tsv>")
        exitProcess(2)
    }
    val dataDir = File(args[0])
    // Canonical paths are compared so that a relative path, a ".." or a symlink that resolves to
    // the app's data folder is still refused; require throws rather than exiting with a code.
    require(dataDir.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
        "The probe must not run in the app's own data folder."
    }
    dataDir.mkdirs()

    // A blank ORGO_BASE_URL falls back to the default.
    val api = System.getenv("ORGO_BASE_URL")?.takeIf { it.isNotBlank() } ?: "https://api.renameservice.example"
    val http = OrgoHttp(baseUrl = api)
    val identity = InstallIdentity(store(dataDir, "zallavel.identity"))
    val auth = AuthRepository(
        http = http,
        identity = identity,
        tokenStore = TokenStore(store(dataDir, "zallavel.token"), DesktopSealer("zallavel.auth.token")),
        proxyKey = DesktopSecrets.proxyKey,
        accountStore = AccountStore(store(dataDir, "zallavel.account"), DesktopSealer("zallavel.account.refresh")),
        appName = "RenameProbe",
    )
    val clientInfo = ClientInfo(identity, store(dataDir, "zallavel.client"), appVersion = "1.0.9", platform = "windows")
    val serverServices = ServerServices(
        http = http,
        auth = auth,
        identity = identity,
        clientInfo = clientInfo,
        cache = store(dataDir, "zallavel.serversync"),
        // The probe is always treated as signed in.
        cacheEnabled = { true },
        deviceClass = "PC",
        buildKind = DesktopBuildKind.current,
    )
    val settings = SettingsStore(
        store(dataDir, "settings"),
        ApiKeyStore(SealedSecureStore(store(dataDir, "apikeys"), DesktopSealer("com.zallavel.apikeys"))),
        object : LoginItem {
            override fun isRegistered() = false
            override fun register() {}
            override fun unregister() {}
        },
        object : Notifier {
            override fun authorization() = NotificationAuthorization.DENIED
            override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = false
        },
    )

    // Matching uses this install's client id and the proxy base URL.
    RenameMatchingSeams.clientID = { clientInfo.clientId }
    RenameMatchingSeams.proxyBaseURL = { api }
    val engine = AppRenamerEngine(
        tmdb = serverServices.tmdb,
        openAI = OpenAIClient(
            transport = serverServices.transport,
            clientID = clientInfo.clientId,
            appVersion = clientInfo.appVersion,
        ),
        settings = settings,
        assetProbe = MediaAssetProbe.shared,
    )

    // The scratch folder is wiped on every run so that files left from an earlier corpus are never
    // renamed or matched.
    val scratch = File(dataDir, "files").apply { deleteRecursively(); mkdirs() }
    val expected = linkedMapOf<String, String>()
    File(args[1]).readLines().filter { it.isNotBlank() }.forEach { line ->
        val (name, mac) = line.split('\t', limit = 2)
        File(scratch, name).createNewFile()
        // A repeated filename keeps its first position but takes the last Mac name, and is
        // processed once.
        expected[name] = mac
    }

    // The whole flow is collected before anything is printed, so output appears only after every
    // file is done.
    val results = runBlocking {
        engine.process(expected.keys.map { RenamerInputFile(File(scratch, it), scratch) }).toList()
    }
    var identical = 0
    for (r in results) {
        // Results are matched back by bare file name, which is unique within the one scratch
        // folder.
        val mac = expected[r.url.name]
        // A failure becomes an ERROR text, so it is reported as DIFF.
        val pc = r.result.fold(
            onSuccess = { it.newURL.name },
            onFailure = { "ERROR ${it::class.simpleName}: ${it.message}" },
        )
        val same = pc == mac
        if (same) identical++
        println("${if (same) "SAME" else "DIFF"}  ${r.url.name}\n      mac: $mac\n      pc:  $pc")
    }
    println("$identical of ${results.size} identical")
    // The exit code is 0 however many names differ; only a usage error gives 2.
    System.exit(0)
}

/**
 * Each store is its own JSON file inside the probe folder.
 */
private fun store(dir: File, name: String) = FileKeyValueStore(File(dir, "$name.json"))
