package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.IntegrationError
import ai.zallavel.core.arr.ProwlarrConnection
import ai.zallavel.core.arr.ProwlarrService
import ai.zallavel.core.net.networkDescription

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.File
import java.text.Collator
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A failure as the browser words it. */
private fun Throwable.described(): String = networkDescription(this)

class ProwlarrIndexerBrowserViewModel(
    val service: ProwlarrService,
    val connection: ProwlarrConnection,
    private val scope: CoroutineScope,
    private val reconcileApps: suspend () -> Unit,
) {
    var allSchemas by mutableStateOf<List<IndexerSchemaItem>>(emptyList())
    var existingDefinitionNames by mutableStateOf<Set<String>>(emptySet())
    var isLoading by mutableStateOf(false)
    var loadError by mutableStateOf<String?>(null)

    // Filters.
    var searchText by mutableStateOf("")
    var protocolFilter by mutableStateOf(IndexerProtocolFilter.Torrent)
    var privacyFilter by mutableStateOf(IndexerPrivacyFilter.PublicOnly)
    var categoryFilter by mutableStateOf(IndexerCategoryFilter.All)

    // Per-item tracking.
    var addingIndexers by mutableStateOf<Set<String>>(emptySet())
    var recentlyAdded by mutableStateOf<Set<String>>(emptySet())
    var addErrors by mutableStateOf<Map<String, String>>(emptyMap())

    // Bulk add.
    var bulkAddState by mutableStateOf<BulkAddState>(BulkAddState.Idle)
    var bulkAddCancelled by mutableStateOf(false)

    // Import/Export.
    var exportData by mutableStateOf<ByteArray?>(null)
    var showImportError by mutableStateOf(false)
    var importErrorMessage by mutableStateOf("")

    suspend fun loadSchemas() {
        isLoading = true
        loadError = null
        try {
            // Both fetches run at the same time. If either throws, coroutineScope cancels the
            // other and the error reaches the generic catch below.
            val (rawSchemas, existing) = coroutineScope {
                val schemasDeferred = async {
                    service.fetchIndexerSchemas(connection.serverURL, connection.id)
                }
                val existingDeferred = async {
                    service.fetchIndexers(connection.serverURL, connection.id)
                }
                val s = schemasDeferred.await()
                val e = existingDeferred.await()
                s to e
            }

            existingDefinitionNames = existing.mapNotNull { it.definitionName }.toSet()

            // SECONDARY strength makes the order ignore case but keep accents, so "abc" and "ABC"
            // sort as equal.
            val collator = Collator.getInstance().apply {
                strength = Collator.SECONDARY
            }
            allSchemas = rawSchemas
                .mapNotNull { raw -> IndexerSchemaItem.from(raw) }
                .sortedWith { a, b -> collator.compare(a.name, b.name) }

            isLoading = false
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            loadError = "Could not load indexer definitions: ${e.described()}"
            isLoading = false
        }
    }

    /**
     * This is recomputed from the current state on every read.
     */
    val filteredSchemas: List<IndexerSchemaItem>
        get() = allSchemas.filter { item ->
            val matchesProtocol = when (protocolFilter) {
                IndexerProtocolFilter.All -> true
                IndexerProtocolFilter.Torrent -> item.protocolType == "torrent"
                IndexerProtocolFilter.Usenet -> item.protocolType == "usenet"
            }
            val matchesPrivacy = when (privacyFilter) {
                IndexerPrivacyFilter.All -> true
                IndexerPrivacyFilter.PublicOnly -> item.privacy == "public"
                IndexerPrivacyFilter.SemiPrivate -> item.privacy == "semiPrivate"
            }
            val matchesCategory = when (categoryFilter) {
                IndexerCategoryFilter.All -> true
                IndexerCategoryFilter.Movies -> item.hasMovies
                IndexerCategoryFilter.TV -> item.hasTV
            }
            // An empty search matches everything. Otherwise it is a case-insensitive substring
            // match on the name or the description.
            val matchesSearch = if (searchText.isEmpty()) true
            else {
                val q = searchText.lowercase()
                item.name.lowercase().contains(q) ||
                    item.descriptionText.lowercase().contains(q)
            }
            matchesProtocol && matchesPrivacy && matchesCategory && matchesSearch
        }

    /**
     * Language is matched by prefix, so "en" and "en-US" both qualify.
     */
    val recommendedSchemas: List<IndexerSchemaItem>
        get() = allSchemas.filter { item ->
            item.protocolType == "torrent" &&
                item.privacy == "public" &&
                item.language.startsWith("en") &&
                (item.hasMovies || item.hasTV)
        }

    val recommendedNotAdded: List<IndexerSchemaItem>
        get() = recommendedSchemas.filter { it.definitionName !in existingDefinitionNames }

    val filteredNotAdded: List<IndexerSchemaItem>
        get() = filteredSchemas.filter { it.definitionName !in existingDefinitionNames }

    suspend fun addIndexer(item: IndexerSchemaItem) {
        // A definition already being added is ignored, so a double click sends only one request.
        if (item.definitionName in addingIndexers) return
        addingIndexers = addingIndexers + item.definitionName
        addErrors = addErrors - item.definitionName

        try {
            reconcileApps()
            service.addIndexer(item.rawSchema, connection.serverURL, connection.id)
            existingDefinitionNames = existingDefinitionNames + item.definitionName
            recentlyAdded = recentlyAdded + item.definitionName
            val defName = item.definitionName
            // Clear the "recently added" mark after a short while.
            scope.launch {
                delay(2000)
                recentlyAdded = recentlyAdded - defName
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: IntegrationError.ItemAlreadyExists) {
            existingDefinitionNames = existingDefinitionNames + item.definitionName
        } catch (e: Exception) {
            addErrors = addErrors + (item.definitionName to e.described())
        } finally {
            addingIndexers = addingIndexers - item.definitionName
        }
    }

    suspend fun addBulk(items: List<IndexerSchemaItem>) {
        // Items already on the server are counted as skipped and are not sent again.
        val toAdd = items.filter { it.definitionName !in existingDefinitionNames }
        if (toAdd.isEmpty()) {
            // With nothing to add, the run completes at once. An empty list gives 0 added, 0
            // skipped and 0 failed.
            bulkAddState = BulkAddState.Complete(added = 0, skipped = items.size, failed = 0)
            return
        }

        reconcileApps()
        bulkAddCancelled = false
        var added = 0
        var failed = 0
        // For example, 10 items with 3 already present gives skipped = 3 and total = 7.
        var skipped = items.size - toAdd.size

        for ((index, item) in toAdd.withIndex()) {
            // Cancellation is checked only between items, so an add that is already running still
            // finishes.
            if (bulkAddCancelled) break
            bulkAddState = BulkAddState.Adding(
                current = index + 1,
                total = toAdd.size,
                currentName = item.name,
            )
            try {
                service.addIndexer(item.rawSchema, connection.serverURL, connection.id)
                existingDefinitionNames = existingDefinitionNames + item.definitionName
                added++
            } catch (c: CancellationException) {
                throw c
            } catch (e: IntegrationError.ItemAlreadyExists) {
                existingDefinitionNames = existingDefinitionNames + item.definitionName
                skipped++
            } catch (e: Exception) {
                addErrors = addErrors + (item.definitionName to e.described())
                failed++
            }
        }

        bulkAddState = BulkAddState.Complete(added = added, skipped = skipped, failed = failed)
    }

    fun cancelBulkAdd() { bulkAddCancelled = true }

    fun resetBulkState() { bulkAddState = BulkAddState.Idle }

    suspend fun prepareExport() {
        try {
            val key = service.getAPIKey(connection.id)
            // If the URL cannot be built, the export stops without setting exportData or showing
            // an error.
            val url = service.url(connection.serverURL, "/api/v1/indexer") ?: return
            var r = service.request(url, key)
            r = r.newBuilder().header("Accept", "application/json").build()
            exportData = service.send(r).use { it.body.bytes() }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // Export failures are shown through the same fields as import errors.
            importErrorMessage = "Failed to export: ${e.described()}"
            showImportError = true
        }
    }

    suspend fun importConfigs(from: File) {
        try {
            val data = withContext(Dispatchers.IO) {
                from.readText(Charsets.UTF_8)
            }
            val array = try {
                JSONArray(data)
            } catch (_: JSONException) {
                null
            }
            // Any non-object element makes the whole file invalid.
            val items = array?.let { arr ->
                (0 until arr.length()).map { i -> arr.opt(i) as? JSONObject ?: return@let null }
            }
            if (items == null) {
                importErrorMessage = "Invalid file format. Expected a JSON array of indexer configurations."
                showImportError = true
                return
            }

            // Nothing is reconciled or added until the whole file has passed validation.
            reconcileApps()
            bulkAddCancelled = false
            var added = 0
            var skipped = 0
            var failed = 0

            for ((index, schema) in items.withIndex()) {
                if (bulkAddCancelled) break
                // A schema without a string name is shown by its 1-based position, for example
                // "Indexer 1".
                val name = (schema.opt("name") as? String) ?: "Indexer ${index + 1}"
                bulkAddState = BulkAddState.Adding(current = index + 1, total = items.size, currentName = name)
                try {
                    service.addIndexer(schema, connection.serverURL, connection.id)
                    // Only a string definitionName is tracked, so a schema without one never shows
                    // as added.
                    val defName = schema.opt("definitionName") as? String
                    if (defName != null) existingDefinitionNames = existingDefinitionNames + defName
                    added++
                } catch (c: CancellationException) {
                    throw c
                } catch (e: IntegrationError.ItemAlreadyExists) {
                    val defName = schema.opt("definitionName") as? String
                    if (defName != null) existingDefinitionNames = existingDefinitionNames + defName
                    skipped++
                } catch (e: Exception) {
                    // Unlike bulk add, import stores no per-item error message. Only the failed
                    // count shows it.
                    failed++
                }
            }

            bulkAddState = BulkAddState.Complete(added = added, skipped = skipped, failed = failed)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            importErrorMessage = "Failed to read file: ${e.described()}"
            showImportError = true
        }
    }
}
