package ai.zallavel.core.settings

import ai.zallavel.core.identity.KeyValueStore
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.notifications.NotificationAuthorization
import ai.zallavel.core.notifications.Notifier
import ai.zallavel.core.secure.ApiKeyStore
import ai.zallavel.core.startup.LoginItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, kept in [store]. Every value is stored as a string under its key (lists
 * and rules as JSON), and a value never written reads as its default. Every change bumps
 * [revision]; a local change also records the key's change stamp and tells the change
 * listeners, which is what the settings sync reads.
 */
class SettingsStore(
    private val store: KeyValueStore,
    private val apiKeys: ApiKeyStore,
    private val loginItem: LoginItem,
    private val notifier: Notifier,
) {
    private val lock = Any()
    private val _revision = MutableStateFlow(0L)
    private val _customFilenameTokensRevision = MutableStateFlow(0L)
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    private val registered = mutableListOf<String>()

    init {
        // The values read and written by key rather than through a delegate.
        registered += listOf(SettingsKeys.duplicateFilePolicy, SettingsKeys.movieSortPriority, SettingsKeys.launchAtLogin)
    }

    /** Bumped on every change to any value. */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** Bumped on every change to [customFilenameTokens]. */
    val customFilenameTokensRevision: StateFlow<Long> = _customFilenameTokensRevision.asStateFlow()

    // ---- Automation ----
    var autoApplyRenames by bool(false)
    var isWatcherEnabled by bool(false)
    var watcherFolders by stringList(emptyList())
    var subfolderScanningEnabled by bool(false)
    var subfolderCleanupEnabled by bool(false)
    var subfolderRemoveEmptyFolders by bool(false)
    var cleanupExtensionStates: Map<String, Boolean> by json(
        DEFAULT_CLEANUP_EXTENSIONS,
        { JSONObject(it).let { o -> o.keySet().associateWith(o::getBoolean) } },
        { JSONObject(it).toString() },
    )
    var customCleanupExtensions by stringList(emptyList())
    var rarDetectionEnabled by bool(true)
    var skipKeywords by stringList(listOf("sample", "trailer"))
    var skipKeywordsEnabled by bool(true)
    var minimumMediaDurationEnabled by bool(false)
    var minimumMediaDurationMinutes by int(10)
    var trashShortDurationFiles by bool(false)
    var deleteOldFilesEnabled by bool(false)
    var deleteOldFilesDays by int(30)
    var autoDownloadSubtitles by bool(false)
    var subtitleLanguage: String by stringValue("en")
    var preferredAudioLanguage: String by stringValue("en")
    var animeAllowOriginalLanguage by bool(true)
    var allowOriginalLanguageForForeignShows by bool(true)
    var foreignLanguageSubtitleFallback by bool(true)

    // ---- Connections, kept as their own JSON ----
    var radarrConnectionJson by optionalString()
    var sonarrConnectionJson by optionalString()
    var prowlarrConnectionJson by optionalString()
    var mdblistConnectionJson by optionalString()
    var missingEpisodeSearchEnabled by bool(false)
    var prowlarrCardRevealed by bool(false)
    var localProwlarrSaved by bool(false)
    var plexFeatureEnabled by bool(true)
    /** Where this PC files what each Plex library holds; cleared when the Plex account changes. */
    var plexDestinationMappings by stringList(emptyList())

    // ---- Folders ----
    var moviesTargetFolder by optionalString()
    var seriesTargetFolder by optionalString()
    var animeTargetFolder by optionalString()
    var newMovieRuleTargetFolder by optionalString()
    var autoMoveMovies by bool(false)
    var autoMoveSeries by bool(false)
    var autoMoveAnime by bool(false)
    var enableNewMovieRule by bool(false)
    var grantedFolders: Set<String> by json(emptySet(), { it.strings().toSet() }, { JSONArray(it).toString() })
    var createSeriesSubfolderForTV by bool(true)
    var createSeasonSubfolderForTV by bool(true)
    var createSeriesSubfolderForAnime by bool(true)
    var createSeasonSubfolderForAnime by bool(true)
    val duplicateFileHandlingPolicy: DuplicateFileHandlingPolicy
        get() = DuplicateFileHandlingPolicy.parse(getString(SettingsKeys.duplicateFilePolicy))
    val movieSortPriority: List<MovieSortFeature>
        get() = MovieSortFeature.parse(getString(SettingsKeys.movieSortPriority))
    var recentMovieYears by int(1)
    var enableMovieCategoryRules by bool(false)
    var enableGenreSortRules by bool(false)
    var enableMovieRatingRules by bool(false)
    var movieCategoryRules: List<MovieCategoryRule> by json(
        MovieCategoryRule.defaults,
        { text ->
            JSONArray(text).objects().map {
                MovieCategoryRule(
                    id = it.getString("id"),
                    name = it.optString("name"),
                    icon = it.optString("icon", MovieCategoryType.DEFAULT_ICON),
                    keywords = it.optJSONArray("keywords")?.strings().orEmpty(),
                    // A type this version does not know reads as a custom rule.
                    categoryType = MovieCategoryType.entries.firstOrNull { t -> t.name == it.optString("categoryType") }
                        ?: MovieCategoryType.CUSTOM,
                    isEnabled = it.optBoolean("isEnabled"),
                    targetDirectory = it.optString("targetDirectory"),
                )
            }
        },
        { rules ->
            JSONArray(
                rules.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon)
                        .put("keywords", JSONArray(it.keywords)).put("categoryType", it.categoryType.name)
                        .put("isEnabled", it.isEnabled).put("targetDirectory", it.targetDirectory)
                },
            ).toString()
        },
    )
    var genreSortRules: List<GenreSortRule> by json(
        emptyList(),
        { text ->
            JSONArray(text).objects().map {
                GenreSortRule(
                    id = it.getString("id"),
                    genres = it.optJSONArray("genres")?.strings().orEmpty(),
                    targetDirectory = it.optString("targetDirectory"),
                    targetBookmark = it.optString("targetBookmark").ifEmpty { null },
                )
            }
        },
        { rules ->
            JSONArray(
                rules.map {
                    JSONObject().put("id", it.id).put("genres", JSONArray(it.genres))
                        .put("targetDirectory", it.targetDirectory).putOpt("targetBookmark", it.targetBookmark)
                },
            ).toString()
        },
    )
    var movieRatingRules: List<MovieRatingRule> by json(
        emptyList(),
        { text ->
            JSONArray(text).objects().map {
                MovieRatingRule(
                    id = it.getString("id"),
                    // Stored by name; a name this version does not know is dropped.
                    certifications = it.optJSONArray("certifications")?.strings().orEmpty()
                        .mapNotNull { name -> ContentCertification.entries.firstOrNull { c -> c.name == name } },
                    targetDirectory = it.optString("targetDirectory"),
                )
            }
        },
        { rules ->
            JSONArray(
                rules.map {
                    JSONObject().put("id", it.id).put("certifications", JSONArray(it.certifications.map { c -> c.name }))
                        .put("targetDirectory", it.targetDirectory)
                },
            ).toString()
        },
    )

    // ---- Naming ----
    /** Null until the user edits the template; readers pass it through the template rule's default. */
    var movieFilenameTemplate by optionalString()
    var seriesFilenameTemplate by optionalString()
    var animeFilenameTemplate by optionalString()
    var customFilenameTokens: List<CustomFilenameToken> by json(
        emptyList(),
        { text ->
            JSONArray(text).objects().map {
                CustomFilenameToken(id = it.getString("id"), text = it.optString("text"), value = it.optString("value"))
            }
        },
        { tokens ->
            JSONArray(tokens.map { JSONObject().put("id", it.id).put("text", it.text).put("value", it.value) }).toString()
        },
    )
    var airGapRemapToTMDB by bool(false)

    // ---- Preferences ----
    /** Starts on where the OS already lets the app notify. */
    var notificationsEnabled by bool { notifier.authorization() == NotificationAuthorization.AUTHORIZED }
    var notifyOnSuccess by bool(true)
    var notifyOnFailure by bool(true)
    var notifyOnAutoProcessing by bool(true)
    var notifyOnHouseholdMemberItems by bool(true)
    var dailyHighlightEnabled by bool(false)
    var dailyHighlightUserOptedOut by bool(false)
    var dailyHighlightHour by int(18)
    var dailyHighlightMinute by int(0)
    var appTheme: AppTheme by json(AppTheme.PURPLE, { AppTheme.valueOf(it) }, { it.name })
    var showLabelsInToolbar by bool(true)
    var appDisplayMode: AppDisplayMode by json(AppDisplayMode.STANDARD, { AppDisplayMode.valueOf(it) }, { it.name })
    var analyticsEnabled by bool(true)
    var iCloudSyncEnabled by bool(false)
    var isDemoMode by bool(false)
    var hasDemoModeAutoDisabled by bool(false)

    /**
     * Whether the app starts at login; starts as the login item's default. Writing it registers
     * or unregisters the login item, and a failure there is logged and leaves the value stored.
     */
    var launchAtLogin: Boolean
        get() = getString(SettingsKeys.launchAtLogin)?.toBooleanStrictOrNull() ?: loginItem.onByDefault
        set(value) {
            setString(SettingsKeys.launchAtLogin, value.toString())
            runCatching { if (value) loginItem.register() else loginItem.unregister() }
                .onFailure { AppLogger.warning("Launch at login could not be changed: ${it.message}") }
        }

    // ---- This install ----
    var hasCompletedOnboarding by bool(false)
    var startupProgramsArranged by bool(false)
    var dismissedSyncItemKeys: Set<String> by json(emptySet(), { it.strings().toSet() }, { JSONArray(it).toString() })

    /** The first watch folder: where downloads are expected to land. */
    val preferredDownloadFolder: String? get() = watcherFolders.firstOrNull()

    /** Every key a value of this store is kept under, in declaration order. */
    val keys: List<String> get() = registered.toList()

    /** The keys the settings sync carries: every key but [SettingsKeys.perDevice]. */
    val syncedKeys: List<String> get() = registered.filter { it !in SettingsKeys.perDevice }

    // ---- Values by key ----

    /** The stored text of [key], or null when the key holds nothing. */
    fun getString(key: String): String? = store.getString(key, null)

    /** Stores [value] under [key] (null removes it) as a local change. */
    fun setString(key: String, value: String?) {
        synchronized(lock) { write(key, value, System.currentTimeMillis() / 1000.0) }
        changed(key)
        listeners.forEach { it(key) }
    }

    /** Whether [key] holds a value on this PC. */
    fun hasSyncedValue(key: String): Boolean = getString(key) != null

    /** When [key] was last changed on this PC, in epoch seconds; null when never. */
    fun changeStamp(key: String): Double? = synchronized(lock) { stamps().optDouble(key).takeUnless { it.isNaN() } }

    /**
     * Stores a value taken from another PC: [value] (null removes it) with that change's
     * [stamp]. The change listeners are not told, so the sync does not send it back.
     */
    fun applySynced(key: String, value: String?, stamp: Double) {
        synchronized(lock) { write(key, value, stamp) }
        changed(key)
    }

    /** Calls [listener] with the key of every local change. */
    fun addChangeListener(listener: (key: String) -> Unit) {
        listeners += listener
    }

    fun removeChangeListener(listener: (key: String) -> Unit) {
        listeners -= listener
    }

    /** The stored values by key, read afresh; keys that hold nothing are left out. */
    fun load(): Map<String, String> = keys.mapNotNull { key -> getString(key)?.let { key to it } }.toMap()

    // ---- Actions ----

    /** Automatic mode renames files as they arrive, so it also switches the watcher. */
    fun setAutomaticMode(enabled: Boolean) {
        autoApplyRenames = enabled
        isWatcherEnabled = enabled
    }

    fun storeWatcherDirectories(directories: List<String>) {
        watcherFolders = directories
    }

    /**
     * Adds a token, or replaces the one with [id], and returns it. A null [id] makes a new
     * token.
     */
    fun upsertCustomFilenameToken(id: String?, text: String, value: String): CustomFilenameToken {
        val token = CustomFilenameToken(text = text, value = value).let { if (id != null) it.copy(id = id) else it }
        val tokens = customFilenameTokens
        customFilenameTokens =
            if (tokens.any { it.id == token.id }) tokens.map { if (it.id == token.id) token else it } else tokens + token
        return token
    }

    fun resetDismissedSyncItems() {
        dismissedSyncItemKeys = emptySet()
    }

    /**
     * Turns demo mode off, once, when the user has begun real use, and clears the demo data
     * through [clear]. After demo mode has been switched off once, by this or by hand, it is
     * left as the user sets it.
     */
    fun checkDemoModeAutoDisable(facts: DemoUseFacts, clear: () -> Unit) {
        if (!isDemoMode || hasDemoModeAutoDisabled || !facts.hasRealUse) return
        isDemoMode = false
        hasDemoModeAutoDisabled = true
        clear()
    }

    /**
     * Run once per launch. The first launch switches launch-at-login to the login item's
     * default; later launches bring the stored value in line with the OS entry.
     */
    fun runLaunchMigrations() {
        val stored = getString(SettingsKeys.launchAtLogin)?.toBooleanStrictOrNull()
        if (stored == null) {
            launchAtLogin = loginItem.onByDefault
        } else {
            val actual = runCatching { loginItem.reconcile(stored) }
                .onFailure { AppLogger.warning("Launch at login could not be checked: ${it.message}") }
                .getOrDefault(stored)
            if (actual != stored) setString(SettingsKeys.launchAtLogin, actual.toString())
        }
    }

    /** Whether a saved Radarr or Sonarr connection has its API key stored. */
    fun hasValidKeys(): Boolean =
        listOf(radarrConnectionJson, sonarrConnectionJson).any { json ->
            val id = connectionId(json)
            id != null && !apiKeys.get(id).isNullOrBlank()
        }

    /**
     * Returns every value to its first-launch default: the saved connections' API keys are
     * removed, every value and change stamp is cleared, launch-at-login goes back to the login
     * item's default, and the daily highlight starts on when Plex is still connected.
     */
    fun restoreAllDefaults(plexConnected: Boolean) {
        listOf(radarrConnectionJson, sonarrConnectionJson, prowlarrConnectionJson)
            .mapNotNull(::connectionId).forEach(apiKeys::remove)
        synchronized(lock) {
            val editor = store.edit()
            (registered + SettingsKeys.changeStamps).forEach { editor.remove(it) }
            editor.commit()
        }
        _customFilenameTokensRevision.update { it + 1 }
        _revision.update { it + 1 }
        launchAtLogin = loginItem.onByDefault
        dailyHighlightEnabled = plexConnected
    }

    // ---- Storage ----

    private fun write(key: String, value: String?, stamp: Double) {
        val stamps = stamps().put(key, stamp)
        store.edit().putString(key, value).putString(SettingsKeys.changeStamps, stamps.toString()).commit()
    }

    private fun stamps(): JSONObject =
        getString(SettingsKeys.changeStamps)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    private fun changed(key: String) {
        if (key == SettingsKeys.customFilenameTokens) _customFilenameTokensRevision.update { it + 1 }
        _revision.update { it + 1 }
    }

    private fun connectionId(json: String?): String? =
        json?.let { runCatching { JSONObject(it).optString("id") }.getOrNull() }?.ifEmpty { null }

    /**
     * A value stored as text under [key] (its property name when null). Text that does not
     * parse reads as the default.
     */
    private class Value<T>(
        private val key: String?,
        private val default: () -> T,
        private val parse: (String) -> T,
        private val render: (T) -> String?,
    ) {
        operator fun provideDelegate(owner: SettingsStore, property: KProperty<*>): ReadWriteProperty<SettingsStore, T> {
            val name = key ?: property.name
            owner.registered += name
            return object : ReadWriteProperty<SettingsStore, T> {
                override fun getValue(thisRef: SettingsStore, property: KProperty<*>): T =
                    thisRef.getString(name)?.let { runCatching { parse(it) }.getOrNull() } ?: default()

                override fun setValue(thisRef: SettingsStore, property: KProperty<*>, value: T) =
                    thisRef.setString(name, render(value))
            }
        }
    }

    private fun bool(default: Boolean) = bool { default }

    private fun bool(default: () -> Boolean) = Value(null, default, { it.toBooleanStrict() }, { it.toString() })

    private fun int(default: Int) = Value(null, { default }, { it.toInt() }, { it.toString() })

    private fun stringValue(default: String) = Value(null, { default }, { it }, { it })

    private fun optionalString() = Value<String?>(null, { null }, { it }, { it })

    private fun stringList(default: List<String>) =
        Value(null, { default }, { JSONArray(it).strings() }, { JSONArray(it).toString() })

    private fun <T> json(default: T, parse: (String) -> T, render: (T) -> String, key: String? = null) =
        Value(key, { default }, parse, render)

    private companion object {
        /** Leftover file types cleared from a subfolder after its media is filed. */
        val DEFAULT_CLEANUP_EXTENSIONS = listOf("nfo", "txt", "jpg", "png", "url").associateWith { true }

        fun String.strings(): List<String> = JSONArray(this).strings()

        fun JSONArray.strings(): List<String> = (0 until length()).map(::getString)

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
    }
}
