/*
 * Tests SettingsStore built over a FileKeyValueStore on a temp file, an ApiKeyStore backed by an
 * in-memory map, a login item that flips a flag, and a notifier that always reports DENIED. Each
 * open() builds a fresh store on the same file, so a second open() reads what the first one wrote.
 * The secrets map and the registered flag outlive each open() within one test. The tests cover
 * reload, sort-priority parsing, the fallback for an unknown duplicate policy, restoring defaults,
 * change listeners and stamps, and demo mode switching itself off.
 */
package ai.zallavel.core.settings

import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.secure.SecureStore
import ai.zallavel.core.startup.LoginItem
import ai.zallavel.desktop.storage.FileKeyValueStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsStoreTest {

    /**
     * Every open() in one test points at this same file, which is what lets a later store see an
     * earlier store's writes.
     */
    private val file = File(Files.createTempDirectory("settings").toFile(), "settings.json")
    private val secrets = mutableMapOf<String, String>()
    private val apiKeys = ApiKeyStore(object : SecureStore {
        override fun get(key: String) = secrets[key]
        override fun set(key: String, value: String) { secrets[key] = value }
        override fun remove(key: String) { secrets -= key }
    })
    private var registered = false

    private fun open() = SettingsStore(
        FileKeyValueStore(file),
        apiKeys,
        object : LoginItem {
            // Because onByDefault is true, the restore test expects launchAtLogin to be on and the
            // item registered after restoreAllDefaults, even though it was turned off first.
            override val onByDefault = true
            override fun isRegistered() = registered
            override fun register() { registered = true }
            override fun unregister() { registered = false }
        },
        object : Notifier {
            override fun authorization() = NotificationAuthorization.DENIED
            override fun post(id: String, title: String, body: String, sound: Boolean, category: String) = false
        },
    )

    @Test
    fun valuesWrittenByOneStartAreReadByTheNext() {
        val first = open()
        first.notifyOnFailure = false
        first.dailyHighlightHour = 7
        first.appTheme = AppTheme.DARK
        first.skipKeywords = listOf("probe-sample")
        // Every category rule is switched on and given a target, so the whole edited list, not
        // just the defaults, has to survive the reload.
        first.movieCategoryRules = first.movieCategoryRules.map { it.copy(isEnabled = true, targetDirectory = "/m/stand-up") }
        first.movieRatingRules = listOf(MovieRatingRule(certifications = listOf(ContentCertification.PG_13), targetDirectory = "/m/teen"))
        // The priority is written raw through setString. The reload only checks that GENRE_RULES
        // comes first, because parsing puts any left-out feature after it.
        first.setString(SettingsKeys.movieSortPriority, MovieSortFeature.serialize(listOf(MovieSortFeature.GENRE_RULES)))

        val next = open()
        assertFalse(next.notifyOnFailure)
        assertEquals(7, next.dailyHighlightHour)
        assertEquals(AppTheme.DARK, next.appTheme)
        assertEquals(listOf("probe-sample"), next.skipKeywords)
        assertEquals(first.movieCategoryRules, next.movieCategoryRules)
        assertEquals(first.movieRatingRules, next.movieRatingRules)
        assertEquals(MovieSortFeature.GENRE_RULES, next.movieSortPriority.first())
    }

    @Test
    fun sortPriorityParseKeepsEveryFeatureOnce() {
        // serialize followed by parse gives back a complete ordering unchanged.
        val order = listOf(MovieSortFeature.RATING_RULES, MovieSortFeature.RECENT_MOVIES, MovieSortFeature.GENRE_RULES, MovieSortFeature.CATEGORY_RULES)
        assertEquals(order, MovieSortFeature.parse(MovieSortFeature.serialize(order)))
        // An unknown name and a repeat are dropped; a feature left out is put back at the end.
        assertEquals(
            listOf(MovieSortFeature.GENRE_RULES, MovieSortFeature.RECENT_MOVIES, MovieSortFeature.CATEGORY_RULES, MovieSortFeature.RATING_RULES),
            MovieSortFeature.parse("GENRE_RULES,OLD_FEATURE,GENRE_RULES"),
        )
    }

    @Test
    fun unknownDuplicatePolicyReadsAsTheDefault() {
        val store = open()
        store.setString(SettingsKeys.duplicateFilePolicy, DuplicateFileHandlingPolicy.KEEP_BOTH.name)
        assertEquals(DuplicateFileHandlingPolicy.KEEP_BOTH, store.duplicateFileHandlingPolicy)
        // "OVERWRITE" is not a DuplicateFileHandlingPolicy name, so the getter falls back to
        // REPLACE_IF_LARGER instead of failing.
        store.setString(SettingsKeys.duplicateFilePolicy, "OVERWRITE")
        assertEquals(DuplicateFileHandlingPolicy.REPLACE_IF_LARGER, store.duplicateFileHandlingPolicy)
    }

    @Test
    fun restoreAllDefaultsClearsValuesAndConnectionKeys() {
        val store = open()
        // hasValidKeys becomes true only once the API key for the connection's id is also in
        // ApiKeyStore. Restoring has to clear the connection and also remove that key from the
        // secure store.
        store.sonarrConnectionJson = """{"id":"sonarr-1","serverURL":"http://localhost:8989"}"""
        apiKeys.set("sonarr-1", "key")
        store.moviesTargetFolder = "/m"
        store.isDemoMode = true
        store.launchAtLogin = false
        assertTrue(store.hasValidKeys())

        // After the restore, the values set above read as null, false or their defaults, and login
        // registration is switched back on.
        store.restoreAllDefaults(plexConnected = true)

        assertFalse(store.hasValidKeys())
        assertNull(apiKeys.get("sonarr-1"))
        assertNull(store.moviesTargetFolder)
        assertFalse(store.isDemoMode)
        assertTrue(store.launchAtLogin && registered)
        assertTrue(store.dailyHighlightEnabled)
        // A fresh open() sees the default category rules, which shows the reset reached the file
        // and not just memory.
        assertEquals(MovieCategoryRule.defaults, open().movieCategoryRules)
    }

    @Test
    fun onlyLocalChangesReachTheChangeListeners() {
        val store = open()
        val told = mutableListOf<String>()
        store.addChangeListener { told += it }
        val revision = store.revision.value

        store.notifyOnSuccess = false
        // applySynced writes with the given stamp of 1000.0 and bumps revision without telling
        // listeners. That is why told holds only notifyOnSuccess while revision rises by 2, one
        // per write.
        store.applySynced("dailyHighlightHour", "9", 1000.0)

        assertEquals(listOf("notifyOnSuccess"), told)
        assertEquals(revision + 2, store.revision.value)
        assertEquals(9, store.dailyHighlightHour)
        assertEquals(1000.0, open().changeStamp("dailyHighlightHour"))
        // The persisted stamp of the synced value stays exactly 1000.0, and the local write gets a
        // stamp above it.
        assertTrue(store.changeStamp("notifyOnSuccess")!! > 1000.0)
    }

    @Test
    fun demoModeSwitchesItselfOffOnlyOnce() {
        val store = open()
        var cleared = 0
        store.isDemoMode = true
        // With all-false facts and a zero count, demo mode stays on. Making the second fact true
        // switches it off and calls the clear callback once.
        store.checkDemoModeAutoDisable(DemoUseFacts(false, false, false, 0)) { cleared++ }
        assertTrue(store.isDemoMode)
        store.checkDemoModeAutoDisable(DemoUseFacts(false, true, false, 0)) { cleared++ }
        assertFalse(store.isDemoMode)

        store.isDemoMode = true
        // Demo mode is turned back on by hand. Facts that are all true, with a count of 5, then
        // leave it on and do not clear again, so the switch-off happens only once.
        store.checkDemoModeAutoDisable(DemoUseFacts(true, true, true, 5)) { cleared++ }
        assertTrue(store.isDemoMode)
        assertEquals(1, cleared)
    }
}
