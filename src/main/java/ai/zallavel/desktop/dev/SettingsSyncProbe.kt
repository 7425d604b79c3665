package ai.zallavel.desktop.dev

import ai.zallavel.core.identity.AccountStore
import ai.zallavel.core.identity.ClientInfo
import ai.zallavel.core.identity.InstallIdentity
import ai.zallavel.core.identity.TokenStore
import ai.zallavel.core.net.AuthRepository
import ai.zallavel.core.net.OrgoHttp
import ai.zallavel.core.net.serverPath
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SealedSecureStore
import ai.zallavel.core.server.ServerServices
import ai.zallavel.core.settings.GenreSortRule
import ai.zallavel.core.settings.SettingsServerSync
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.DesktopBuildKind
import ai.zallavel.desktop.DesktopSecrets
import ai.zallavel.desktop.storage.DesktopPlatform
import ai.zallavel.desktop.storage.DesktopSealer
import ai.zallavel.desktop.storage.FileKeyValueStore

import java.io.File

import kotlin.io.deleteRecursively

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the settings sync between two simulated PCs against a live backend, plus the access
 * rules on the settings row and the final-filenames report. Each check prints the actual value it
 * read, and the process reports failure when one did not hold.
 */
private const val PUSH_WAIT_MS = 4500L

fun main(args: Array<String>) {
    val dir = args.getOrNull(0)?.let(::File)
        ?: run {
            System.err.println("usage: SettingsSyncProbe <probe data folder>")
            kotlin.system.exitProcess(2)
        }
    // The folder is wiped on the next line, so running against the app's own data folder would
    // erase the real install's identity, tokens and settings.
    require(dir.canonicalFile != DesktopPlatform.dataDirectory.canonicalFile) {
        "The probe must not run in the app's own data folder."
    }
    // Starting empty gives a fresh install identity each run, which the anonymous-only check below
    // relies on.
    dir.deleteRecursively()
    dir.mkdirs()

    val baseUrl = System.getenv("ORGO_BASE_URL")?.takeIf { it.isNotBlank() }
        ?: "https://api.media-probe.example"
    val http = OrgoHttp(baseUrl)
    val identity = InstallIdentity(fileStore(dir, "zallavel.identity"))
    val auth = AuthRepository(
        http = http,
        identity = identity,
        tokenStore = TokenStore(fileStore(dir, "zallavel.token"), DesktopSealer("zallavel.auth.token")),
        proxyKey = DesktopSecrets.proxyKey,
        accountStore = AccountStore(fileStore(dir, "zallavel.account"), DesktopSealer("zallavel.account.refresh")),
        appName = "SettingsSyncProbe",
    )

    // A fresh identity file has no account, so every request below goes out under an anonymous
    // install id.
    require(identity.accountId == null) { "The probe runs anonymous only." }
    val server = ServerServices(
        http = http,
        auth = auth,
        identity = identity,
        clientInfo = ClientInfo(
            identity = identity,
            store = fileStore(dir, "zallavel.client"),
            appVersion = "1.0.9",
            platform = "windows",
        ),
        cache = fileStore(dir, "zallavel.serversync"),
        cacheEnabled = { true },
        deviceClass = "PC",
        buildKind = DesktopBuildKind.current,
    )

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var failures = 0
    // Read inside saveSettings: while set, a push throws before it is counted, which stands in for
    // a transient server failure.
    var rejectBlobSave = false
    // Counts only pushes that got past the refusal, so the comparison after A's pull sees pushes
    // and nothing else.
    var settingsSaves = 0

    /**
     * Builds the sync of one simulated PC. It counts every push, and refuses them while
     * [rejectBlobSave] is set.
     */
    fun countingSync(name: String, store: SettingsStore) = SettingsServerSync(
        settings = store,
        store = fileStore(dir, "$name-sync"),
        currentUserId = { identity.currentUserId },
        loadSettings = { server.deviceState.loadUserSettings(it) },
        saveSettings = { id, values, stamps, at ->
            if (rejectBlobSave) error("refused by the probe")
            settingsSaves++
            server.deviceState.saveUserSettings(id, values, at, stamps)
        },
        scope = scope,
    )

    fun expect(name: String, ok: Boolean, detail: String) {
        if (!ok) failures++
        println("${if (ok) "ok  " else "FAIL"}  $name: $detail")
    }

    // The settings blob on the server, stored either as an object or as a JSON string.
    suspend fun row(): JSONObject? =
        server.deviceState.loadUserSettings(identity.currentUserId)
            ?.opt("settings").let { it as? JSONObject ?: (it as? String)?.let(::JSONObject) }

    runBlocking {
        println("server $baseUrl, anonymous probe identity (${identity.currentUserId.take(8)}...)")

        // --- 1. The server drops what a PC must never write ---------------------------------
        // Written directly: the next read must not carry it.
        server.deviceState.saveUserSettings(
            identity.currentUserId,
            JSONObject().put("OrgoSubscriptionTier", "household"),
            nowSeconds() - 60,
        )
        val stripped = row()
        // Compared with false so that a missing row (null) counts as a failure rather than as a
        // stripped tier.
        val tierStripped = stripped?.has("OrgoSubscriptionTier") == false
        expect(
            "the server drops a PC's tier write",
            tierStripped,
            "OrgoSubscriptionTier=${row()?.opt("OrgoSubscriptionTier")}",
        )

        // --- 2. PC A loads, then changes one value -------------------------------------------
        val storeA = settings(dir, "a")
        val syncA = countingSync("a", storeA)
        syncA.start()
        storeA.notifyOnFailure = false
        storeA.dailyHighlightHour = 7
        // Pushes run on the scope in the background, so each check waits 4.5 s for the push to
        // land before reading the row.
        delay(PUSH_WAIT_MS)

        val afterA = row()
        expect(
            "A's change reaches the server",
            afterA?.optBoolean("notifyOnFailure", true) == false &&
                afterA?.optInt("dailyHighlightHour") == 7,
            "notifyOnFailure=${afterA?.opt("notifyOnFailure")} dailyHighlightHour=${afterA?.opt("dailyHighlightHour")}",
        )

        // --- 3. PC B loads later, before anything of its own is newer ------------------------
        val storeB = settings(dir, "b")
        // Set before B's sync exists, so B already holds its own value for this key when its first
        // pull runs.
        storeB.dailyHighlightMinute = 30
        val syncB = countingSync("b", storeB)
        syncB.pull()
        // B keeps the value it set itself and takes the two keys it never set.
        expect(
            "B's first pull fills only keys it never set",
            !storeB.notifyOnFailure && storeB.dailyHighlightHour == 7 && storeB.dailyHighlightMinute == 30,
            "notifyOnFailure=${storeB.notifyOnFailure} hour=${storeB.dailyHighlightHour} minute=${storeB.dailyHighlightMinute}",
        )
        expect(
            "B never takes the tier",
            !storeB.hasSyncedValue("OrgoSubscriptionTier"),
            "tier set on B=${storeB.hasSyncedValue("OrgoSubscriptionTier")}",
        )

        // --- 4. B changes a value; A must take the newer one ---------------------------------
        syncB.start()
        // Lets whatever B's start sends settle first, so the hour change below is pushed on its
        // own.
        delay(PUSH_WAIT_MS)
        storeB.dailyHighlightHour = 9
        delay(PUSH_WAIT_MS)
        // Snapshot of the counter; any save after this point comes from A's pull or what follows
        // it.
        val pushesBeforePull = settingsSaves
        syncA.pull()
        expect(
            "A takes B's newer change",
            storeA.dailyHighlightHour == 9,
            "hour on A=${storeA.dailyHighlightHour}",
        )
        // — a pull that did not push back what it had just taken.
        delay(PUSH_WAIT_MS)
        expect(
            "A does not push straight back what it pulled",
            settingsSaves == pushesBeforePull,
            "pushes after the pull=${settingsSaves - pushesBeforePull}",
        )

        // --- 5. Transiently failed push must not drop the change forever ---------------------
        rejectBlobSave = true
        storeA.notifyOnSuccess = false
        // Made while pushes are refused, so the change exists only locally when the wait ends.
        delay(PUSH_WAIT_MS)
        // Cleared before the pull below, so that pull's retry of the refused change can succeed.
        rejectBlobSave = false

        // The refused push left nothing on the server...
        expect(
            "a refused push leaves the server as it was",
            row()?.has("notifyOnSuccess") == false,
            "notifyOnSuccess on server=${row()?.opt("notifyOnSuccess")}",
        )
        // ...but the next pull pushes it again.
        syncA.pull()
        expect(
            "the next pull pushes the refused change",
            row()?.optBoolean("notifyOnSuccess", true) == false,
            "notifyOnSuccess on server=${row()?.opt("notifyOnSuccess")}",
        )
        syncB.pull()
        expect(
            "B then takes it",
            storeB.notifyOnSuccess == false,
            "notifyOnSuccess on B=${storeB.notifyOnSuccess}",
        )

        // --- 6. Two PCs change different keys; both must survive -----------------------------
        storeA.movieFilenameTemplate = "{title} ({year}) probe"
        storeA.genreSortRules = listOf(GenreSortRule(genres = listOf("Animation"), targetDirectory = "Probe"))
        storeA.deleteOldFilesDays = 45     // an Int
        delay(PUSH_WAIT_MS)
        // B's sync is running too, but the pull is explicit so the check does not depend on push
        // timing.
        syncB.pull()
        expect(
            "B takes A's template, genre rules and integer",
            storeB.movieFilenameTemplate == "{title} ({year}) probe" &&
                storeB.genreSortRules.singleOrNull()?.genres == listOf("Animation") &&
                storeB.deleteOldFilesDays == 45,
            "template=${storeB.movieFilenameTemplate} genreRules=${storeB.genreSortRules.size} days=${storeB.deleteOldFilesDays}",
        )

        storeA.recentMovieYears = 3
        storeB.skipKeywords = listOf("probe-sample")
        delay(PUSH_WAIT_MS)
        // — the server row now holds B's key; A's push for its own must not have deleted it.
        val merged = row()
        expect(
            "two PCs' changes to different keys are both kept",
            merged?.optInt("recentMovieYears") == 3 &&
                merged?.optString("skipKeywords")?.contains("probe-sample") == true,
            "recentMovieYears=${merged?.opt("recentMovieYears")} skipKeywords=${merged?.opt("skipKeywords")}",
        )
        syncA.pull()
        syncB.pull()
        expect(
            "each PC then holds both",
            storeA.skipKeywords == listOf("probe-sample") && storeB.recentMovieYears == 3,
            "A skip=${storeA.skipKeywords} B years=${storeB.recentMovieYears}",
        )

        // --- 7. A cleared value must reach the others, not linger on them --------------------
        // A newer stamp with a null value removes the key.
        val removedAt = nowSeconds() + 1
        // Written straight to the server with a per-key stamp, so B must clear the key because the
        // stamp is newer, not because the value is absent.
        server.deviceState.saveUserSettings(
            identity.currentUserId,
            JSONObject().put("deleteOldFilesDays", JSONObject.NULL),
            removedAt,
            JSONObject().put("deleteOldFilesDays", removedAt),
        )
        syncB.pull()
        expect(
            "a removed key is cleared on B",
            row()?.has("deleteOldFilesDays") == false && !storeB.hasSyncedValue("deleteOldFilesDays"),
            "on server=${row()?.opt("deleteOldFilesDays")} set on B=${storeB.hasSyncedValue("deleteOldFilesDays")}",
        )

        // Both syncs stop here so no background push can change the row during the access checks
        // and hide a foreign write.
        syncA.stop()
        syncB.stop()

        // --- 8. Only this install's token may read or write its row --------------------------
        // A second install gives a valid token that is not this one's.
        val key = DesktopSecrets.proxyKey
        val mine = identity.currentUserId
        // A separate identity file gives a second install with its own user id and token.
        val otherIdentity = InstallIdentity(fileStore(dir, "other-zallavel.identity"))
        val otherAuth = AuthRepository(
            http = http,
            identity = otherIdentity,
            tokenStore = TokenStore(fileStore(dir, "other-zallavel.token"), DesktopSealer("zallavel.auth.token")),
            proxyKey = key,
            accountStore = AccountStore(fileStore(dir, "other-zallavel.account"), DesktopSealer("zallavel.account.refresh")),
            appName = "SettingsSyncProbe",
        )
        val otherToken = otherAuth.currentToken()
        val myToken = auth.currentToken()

        // A write from outside the sync.
        val foreignWrite = JSONObject()
            .put("settings", JSONObject().put("recentMovieYears", 9))
            .put("last_modified", nowSeconds())
        // The row belongs to this install's id; the other install's token is tested against it.
        val rowPath = serverPath("v1/user-settings", mine)

        // Sent without a token, so 401 is expected. A 403 would mean the server took an anonymous
        // caller as some other user.
        val noTokenGet = http.get(rowPath, proxyKey = key).status
        val noTokenPut = http.put(rowPath, foreignWrite, proxyKey = key).status
        expect(
            "no token: read and write are refused",
            noTokenGet == 401 && noTokenPut == 401,
            "GET=$noTokenGet PUT=$noTokenPut",
        )

        val foreignGet = http.get(rowPath, authToken = otherToken, proxyKey = key).status
        // A valid token for the wrong row must give 403, not 401.
        val foreignPut = http.put(rowPath, foreignWrite, authToken = otherToken, proxyKey = key).status
        expect(
            "another household cannot read or write this row",
            foreignGet == 403 && foreignPut == 403,
            "GET=$foreignGet PUT=$foreignPut",
        )
        // Section 6 left 3 here and the foreign write carries 9, so 3 shows that neither refused
        // PUT landed.
        expect(
            "the row is unchanged by them",
            row()?.optInt("recentMovieYears") == 3,
            "recentMovieYears=${row()?.opt("recentMovieYears")}",
        )

        // --- 9. The final-filenames report is taken only for the sender's own client id ------
        val reportBody = { clientId: String ->
            JSONObject().put("client_id", clientId).put(
                "filenames",
                JSONArray().put(JSONObject().put("original_filename", "probe.sample.mkv").put("final_filename", "Probe (2026).mkv")),
            )
        }
        val reportPath = "v1/analytics/report-filenames"
        val ownReport = http.post(reportPath, reportBody(mine), myToken, key).status
        // Signed with this install's token but naming the other client id, so only the id mismatch
        // can cause the 403.
        val foreignReport = http.post(reportPath, reportBody(otherIdentity.currentUserId), myToken, key).status
        // Carries the proxy key but no token, so 401 is expected.
        val unsignedReport = http.post(reportPath, reportBody(mine), proxyKey = key).status

        expect("a PC's final-filenames report for itself is taken", ownReport == 200, "status=$ownReport")
        expect("a report for another client id is refused", foreignReport == 403, "status=$foreignReport")
        expect("a report with no token and no signature is refused", unsignedReport == 401, "status=$unsignedReport")
    }

    val result = if (failures == 0) "ALL PASSED" else "$failures FAILED"
    println(result)
    // Exit 0 when every check held and 1 otherwise; 2 is kept for a missing folder argument.
    kotlin.system.exitProcess(if (failures == 0) 0 else 1)
}

/**
 * Fractional seconds: 1500 ms becomes 1.5.
 */
private fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0

private fun fileStore(dir: File, name: String): FileKeyValueStore =
    FileKeyValueStore(File(dir, "$name.json"))

private fun settings(dir: File, name: String): SettingsStore = SettingsStore(
    store = fileStore(dir, "$name-settings"),
    apiKeys = ApiKeyStore(
        SealedSecureStore(fileStore(dir, "$name-apikeys"), DesktopSealer("com.zallavel.apikeys")),
    ),
    loginItem = object : LoginItem {
        // Stub login item: the probe's settings store never registers anything at system startup.
        override fun isRegistered() = false
        override fun register() {}
        override fun unregister() {}
    },
    notifier = object : Notifier {
        // Notifications report denied and never post, so notification settings change without
        // anything being shown.
        override fun authorization() = NotificationAuthorization.DENIED
        override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = false
    },
)
