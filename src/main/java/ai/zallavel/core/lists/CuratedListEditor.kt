package ai.zallavel.core.lists

import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.server.LoadFailureAdvice
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.text.NumberFormat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The edits to one list, or to a new one of [mediaType] when [list] is null, until they are saved
 * or discarded: its name, filter, Discover pin and request flag, which filter kinds are shown and
 * open, and a live preview of the titles the filter finds (run [PREVIEW_DELAY_MS] after the last
 * change, on [scope]).
 */
class CuratedListEditor(
    list: CuratedList?,
    mediaType: CuratedMediaType,
    private val store: CuratedListStore,
    val lookup: CuratedLookup,
    private val scope: CoroutineScope,
) {
    /** What a value picker does with one value: nothing, keep titles with it, leave them out. */
    enum class Choice { NONE, INCLUDE, EXCLUDE }

    /**
     * What [filter] found: its first titles and how many it finds in all. A sample (Demo Mode)
     * stands for some of the matches only.
     */
    class Preview(val results: List<TMDBSearchResult>, val totalResults: Int, val isSample: Boolean, internal val filter: CuratedListFilter)

    data class State(
        val name: String,
        val filter: CuratedListFilter,
        val pinToDiscover: Boolean,
        val autoRequest: Boolean,
        val openKind: CuratedFilterKind? = null,
        /** Kinds shown though they hold no value yet. */
        val addedKinds: Set<CuratedFilterKind> = emptySet(),
        val nameEdited: Boolean = false,
        val preview: Preview? = null,
        val isPreviewLoading: Boolean = false,
        val previewFailure: String? = null,
        val isSaving: Boolean = false,
        val saveFailure: String? = null,
        val saveRefusal: String? = null,
        val fullList: List<TMDBSearchResult>? = null,
        val isFullListLoading: Boolean = false,
        val fullListFailure: String? = null,
    )

    private var base: CuratedList? = list
    private var basePinned = list?.let { store.isPinned(it.id) } ?: false
    private val newListFilter = CuratedListFilter(mediaType)
    private var previewJob: Job? = null
    private var fullListJob: Job? = null

    private val mutableState = MutableStateFlow(
        State(name = list?.name.orEmpty(), filter = list?.filter ?: newListFilter, pinToDiscover = basePinned, autoRequest = list?.requestsNewTitles ?: false),
    )
    val state: StateFlow<State> = mutableState.asStateFlow()

    init {
        schedulePreview(immediate = true)
    }

    /** The saved list's id; null until a new list is saved. */
    val listId: String? get() = base?.id

    val isNew: Boolean get() = base == null

    val isDirty: Boolean
        get() {
            val s = state.value
            val saved = base ?: return trimmedName.isNotEmpty() || s.filter != newListFilter || s.pinToDiscover || s.autoRequest
            return trimmedName != saved.name || s.filter != saved.filter || s.autoRequest != saved.requestsNewTitles ||
                s.pinToDiscover != basePinned
        }

    /** Whether [save] would save: something changed (or the list is new), nothing is wrong, nothing is saving. */
    val canSave: Boolean
        get() = !state.value.isSaving && trimmedName.isNotEmpty() && error(CuratedEditorTarget.Name) == null &&
            !previewIsBlocked && (isNew || isDirty) && base?.let(store::canEdit) != false

    /** The keystroke that saves, while saving is possible. */
    val saveHint: String? get() = if (canSave) "Press $SAVE_KEYS" else null

    var name: String
        get() = state.value.name
        set(value) = setName(value)

    @JvmName("changeName")
    fun setName(name: String) = mutableState.update { it.copy(name = name, nameEdited = true, saveRefusal = null) }

    val trimmedName: String get() = name.trim()

    val mediaType: CuratedMediaType get() = filter.mediaType

    /** Changes a new list's type; conditions and a sort the type can't use are dropped. A saved list keeps its type. */
    fun setMediaType(media: CuratedMediaType) {
        if (!isNew || media == mediaType) return
        update { filter ->
            val kept = CuratedFilterKind.entries.filter { !it.allows(media) }.fold(filter.copy(mediaType = media)) { f, kind -> kind.cleared(f) }
            if (kept.sort in CuratedSort.allowed(media)) kept else kept.sortOptionSelected(CuratedSort.POPULARITY)
        }
    }

    val filter: CuratedListFilter get() = state.value.filter

    /** Changes the filter and schedules a new preview. */
    fun update(transform: (CuratedListFilter) -> CuratedListFilter) {
        mutableState.update { it.copy(filter = transform(it.filter), saveRefusal = null) }
        schedulePreview()
    }

    // --- Filter kinds ---------------------------------------------------------------------

    var openKind: CuratedFilterKind?
        get() = state.value.openKind
        set(value) = setOpenKind(value)

    @JvmName("changeOpenKind")
    fun setOpenKind(kind: CuratedFilterKind?) = mutableState.update { it.copy(openKind = kind) }

    fun toggleOpen(kind: CuratedFilterKind) = mutableState.update { it.copy(openKind = if (it.openKind == kind) null else kind) }

    /** The kinds shown: those added and those that hold a value, in a fixed order, for this type. */
    val shownKinds: List<CuratedFilterKind>
        get() = state.value.let { s -> CuratedFilterKind.entries.filter { it.allows(mediaType) && (it in s.addedKinds || it.isActive(s.filter)) } }

    /** The kinds the Add Filter menu still offers. */
    val addableKinds: Collection<CuratedFilterKind>
        get() = shownKinds.let { shown -> CuratedFilterKind.entries.filter { it.allows(mediaType) && it !in shown } }

    /** Shows [kind] and opens it for a value. */
    fun add(kind: CuratedFilterKind) = mutableState.update { it.copy(addedKinds = it.addedKinds + kind, openKind = kind) }

    /** Drops [kind]'s condition and hides it. */
    fun remove(kind: CuratedFilterKind) {
        mutableState.update { it.copy(addedKinds = it.addedKinds - kind, openKind = it.openKind.takeIf { open -> open != kind }) }
        update { kind.cleared(it) }
    }

    fun groupLabel(kind: CuratedFilterKind): String = kind.groupLabel(filter)

    fun chipsFor(kind: CuratedFilterKind): List<CuratedFilterChip> = kind.chips(filter, lookup::name)

    /** Drops one value; its kind stays shown though it may hold none now. */
    fun removeChip(chip: CuratedFilterChip) {
        mutableState.update { it.copy(addedKinds = it.addedKinds + chip.kind) }
        update { chip.kind.without(it, chip) }
    }

    /** What is wrong at [target]; null when nothing is. */
    fun error(target: CuratedEditorTarget): String? = when (target) {
        CuratedEditorTarget.Page -> state.value.saveRefusal
        CuratedEditorTarget.Save -> state.value.saveFailure
        CuratedEditorTarget.Name -> if (trimmedName.isEmpty()) {
            "Give the list a name.".takeIf { state.value.nameEdited || !isNew }
        } else {
            store.lists.firstOrNull { it.id != listId && store.canEdit(it) && it.name.equals(trimmedName, ignoreCase = true) }
                ?.let { "You already have a list named \u201c${it.name}\u201d." }
        }
        CuratedEditorTarget.Sort -> "${filter.sort.label} can't order ${mediaType.label.lowercase()}.".takeIf { filter.sort !in CuratedSort.allowed(mediaType) }
        is CuratedEditorTarget.Filter -> target.kind.problem(filter)
    }

    // --- Discover and requests --------------------------------------------------------------

    /** Pin the list to Discover when it is saved. */
    var pinToDiscover: Boolean
        get() = state.value.pinToDiscover
        set(value) = mutableState.update { it.copy(pinToDiscover = value) }

    /** The pin changed outside the editor (and is stored already): it is no edit. */
    fun adoptPin(pinned: Boolean) {
        basePinned = pinned
        pinToDiscover = pinned
    }

    /** Request the list's new titles at each refresh. */
    var autoRequest: Boolean
        get() = state.value.autoRequest
        set(value) = mutableState.update { it.copy(autoRequest = value) }

    val autoRequestUnavailableReason: String? get() = store.autoRequestUnavailableReason

    // --- Saving ---------------------------------------------------------------------------

    /** Saves the edits ([onSaved] gets the saved list, on [scope]); a failure lands in [error]. */
    fun save(onSaved: (CuratedList) -> Unit) {
        if (!canSave) return
        val s = state.value
        mutableState.update { it.copy(isSaving = true, saveFailure = null, saveRefusal = null) }
        scope.launch {
            try {
                val saved = base?.let { store.update(it.copy(name = trimmedName, filter = s.filter, requestsNewTitles = s.autoRequest)) }
                    ?: store.create(trimmedName, s.filter, s.autoRequest)
                if (store.isPinned(saved.id) != s.pinToDiscover) store.setPinned(saved.id, s.pinToDiscover)
                base = saved
                basePinned = s.pinToDiscover
                mutableState.update { it.copy(isSaving = false, name = saved.name) }
                onSaved(saved)
            } catch (e: CancellationException) {
                mutableState.update { it.copy(isSaving = false) }
                throw e
            } catch (e: Exception) {
                val message = LoadFailureAdvice.message(e)
                val refused = e is OrgoApiException && e.status in 400..499 || e is IllegalStateException
                mutableState.update {
                    if (refused) it.copy(isSaving = false, saveRefusal = message) else it.copy(isSaving = false, saveFailure = message)
                }
            }
        }
    }

    /** Drops every edit since the last save (or since a new list was opened). */
    fun discard() {
        val saved = base
        val filterBefore = filter
        mutableState.update {
            it.copy(
                name = saved?.name.orEmpty(), filter = saved?.filter ?: newListFilter, pinToDiscover = basePinned,
                autoRequest = saved?.requestsNewTitles ?: false, openKind = null, addedKinds = emptySet(), nameEdited = false,
                saveFailure = null, saveRefusal = null,
            )
        }
        if (filter != filterBefore) schedulePreview(immediate = true)
    }

    /** Stages the editor as a preview run asks. */
    fun applyPreview(stage: CuratedEditorPreviewState) {
        when (stage) {
            CuratedEditorPreviewState.NEW -> Unit
            CuratedEditorPreviewState.FILLED -> {
                setName("Acclaimed Dramas")
                update { it.copy(genres = setOf(DRAMA), minRating = 7.5, minVotes = 500) }
                schedulePreview(immediate = true)
            }
            CuratedEditorPreviewState.INVALID -> {
                setName("")
                update { it.copy(range = CuratedRuntimeRange(150, 90)) }
            }
            CuratedEditorPreviewState.LOADING -> {
                previewJob?.cancel()
                mutableState.update { it.copy(preview = null, isPreviewLoading = true, previewFailure = null) }
            }
            CuratedEditorPreviewState.FAILED -> {
                previewJob?.cancel()
                mutableState.update { it.copy(preview = null, isPreviewLoading = false, previewFailure = LoadFailureAdvice.message(java.io.IOException())) }
            }
        }
    }

    // --- Preview --------------------------------------------------------------------------

    /** Finds what the filter matches, [immediate]ly or after a pause for more edits; a blocked filter isn't run. */
    fun schedulePreview(immediate: Boolean = false) {
        previewJob?.cancel()
        if (previewIsBlocked) {
            mutableState.update { it.copy(isPreviewLoading = false) }
            return
        }
        val wanted = filter
        mutableState.update { it.copy(isPreviewLoading = true, previewFailure = null) }
        previewJob = scope.launch {
            if (!immediate) delay(PREVIEW_DELAY_MS)
            try {
                val (results, total) = store.discover(wanted, minOf(wanted.maxItems, PREVIEW_CAP))
                mutableState.update { it.copy(preview = Preview(results, total, store.isDemo, wanted), isPreviewLoading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutableState.update { it.copy(previewFailure = LoadFailureAdvice.message(e), isPreviewLoading = false) }
            }
        }
    }

    private val currentPreview: Preview? get() = state.value.preview?.takeIf { it.filter == filter }

    val previewResults: List<TMDBSearchResult> get() = state.value.preview?.results.orEmpty()

    /** The preview's titles, as the poster row shows them. */
    val previewRowResults: List<TMDBSearchResult> get() = previewResults

    /** How many titles the list would hold: all the filter finds, up to its size; null while unknown or a sample. */
    val previewListCount: Int? get() = currentPreview?.takeIf { !it.isSample }?.let { minOf(it.totalResults, filter.maxItems) }

    /** A filter with a problem isn't previewed. */
    val previewIsBlocked: Boolean
        get() = CuratedFilterKind.entries.any { it.problem(filter) != null } || error(CuratedEditorTarget.Sort) != null

    val previewIsCurrent: Boolean get() = currentPreview != null

    /** The list would hold more titles than the preview shows. */
    val previewHasMore: Boolean get() = (previewListCount ?: 0) > previewRowResults.size

    /** "40 titles": what the last preview showed. */
    val previewCountShort: String? get() = state.value.preview?.let { titles(it.results.size) }

    /** "24 titles match", or null while no preview of the current filter is in. */
    val previewHeadline: String?
        get() {
            val preview = currentPreview ?: return null
            if (preview.isSample) return "Showing ${titles(preview.results.size)}"
            val count = previewListCount ?: 0
            return when (count) {
                0 -> "No titles match"
                1 -> "1 title matches"
                else -> "${formatted(count)} titles match"
            }
        }

    /** The order and, when more match than the list keeps, how many it keeps. */
    val previewNote: String?
        get() {
            val preview = currentPreview ?: return null
            val order = "${filter.sort.label}, ${filter.order.label(filter.sort).lowercase()}"
            return if (preview.totalResults > filter.maxItems) "$order. The list keeps the first ${filter.maxItems} of ${formatted(preview.totalResults)}." else "$order."
        }

    // --- Full list --------------------------------------------------------------------------

    /** Finds every title the list would hold. */
    fun loadFullList() {
        fullListJob?.cancel()
        val wanted = filter
        mutableState.update { it.copy(isFullListLoading = true, fullListFailure = null) }
        fullListJob = scope.launch {
            try {
                val results = store.discover(wanted, wanted.maxItems).first
                mutableState.update { it.copy(fullList = results, isFullListLoading = false) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutableState.update { it.copy(fullListFailure = LoadFailureAdvice.message(e), isFullListLoading = false) }
            }
        }
    }

    val fullListTitle: String get() = trimmedName.ifEmpty { "New List" }

    val fullListResults: List<TMDBSearchResult> get() = state.value.fullList.orEmpty()

    // --- Per-kind settings ------------------------------------------------------------------

    /** Age ratings differ by country, so the chosen ones go with the old country. */
    fun setCertificationCountry(country: String) = update { it.copy(certificationCountry = country, certifications = emptySet()) }

    fun setProviderRegion(region: String) = update { it.copy(providerRegion = region) }

    /** Keeps only titles released lately ([DEFAULT_RECENT_DAYS] unless a window is set), or drops that condition. */
    fun setReleasedRecent(recent: Boolean) =
        update { it.copy(releasedWithinDays = if (recent) it.releasedWithinDays ?: DEFAULT_RECENT_DAYS else null) }

    private fun titles(n: Int) = if (n == 1) "1 title" else "${formatted(n)} titles"

    private fun formatted(n: Int): String = NumberFormat.getIntegerInstance().format(n)

    companion object {
        const val PREVIEW_DELAY_MS = 400L

        /** The most titles a preview fetches. */
        const val PREVIEW_CAP = 40

        const val DEFAULT_RECENT_DAYS = 90

        private const val DRAMA = 18

        private val SAVE_KEYS = if (System.getProperty("os.name").orEmpty().startsWith("Mac")) "\u2318S" else "Ctrl+S"
    }
}
