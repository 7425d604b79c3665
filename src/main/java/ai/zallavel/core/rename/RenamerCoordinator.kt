package ai.zallavel.core.rename

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.OrgoApiException
import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.settings.DuplicateFileHandlingPolicy
import ai.zallavel.core.settings.SettingsStore
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The hub's renamer: takes files and folders in, has the engine work out their new names, lists
 * them Original → Renamed, applies the names (at once with auto-apply, otherwise on the user's
 * word), undoes and redoes them, and runs the after-placement steps for each placed file.
 *
 * [beforeAfter] and [results] run in step: row i of one is result i of the other.
 */
class RenamerCoordinator(
    private val engine: AppRenamerEngine,
    private val settings: SettingsStore,
    private val statistics: StatisticsStore,
    private val scope: CoroutineScope,
    private val pasteboard: RenamePasteboard,
    private val revealer: FileRevealer,
    private val pipeline: PlacementPipeline = PlacementPipeline(),
    private val audioHealth: AudioHealthCheckSeam? = null,
    /** Moves a file to the OS trash; false when it could not. */
    private val trash: (File) -> Boolean = ::moveToTrash,
) {
    /** Undo and redo stacks; each record is one batch of applied renames. */
    class History {
        /** One file's move: [from] → [to], for the row [itemId]. */
        data class Move(val itemId: UUID, val from: File, val to: File)
        data class Record(val moves: List<Move>, val date: Instant)

        internal val _records = MutableStateFlow<List<Record>>(emptyList())
        internal val _undoneRecords = MutableStateFlow<List<Record>>(emptyList())
        val records: StateFlow<List<Record>> = _records.asStateFlow()
        val undoneRecords: StateFlow<List<Record>> = _undoneRecords.asStateFlow()
    }

    val history = History()

    private val _processing = MutableStateFlow(false)
    val processing: StateFlow<Boolean> = _processing.asStateFlow()
    val beforeAfter = MutableStateFlow<List<BeforeAfterItem>>(emptyList())
    private val _results = MutableStateFlow<List<Result<RenamerResult>>>(emptyList())
    val results: StateFlow<List<Result<RenamerResult>>> = _results.asStateFlow()
    val activeMediaTypeFilter = MutableStateFlow<MediaType?>(null)
    val isDragTargeted = MutableStateFlow(false)
    private val _isExpandingFolders = MutableStateFlow(false)
    val isExpandingFolders: StateFlow<Boolean> = _isExpandingFolders.asStateFlow()
    private val _expandedFileCount = MutableStateFlow(0)
    val expandedFileCount: StateFlow<Int> = _expandedFileCount.asStateFlow()
    private val _isAwaitingRetry = MutableStateFlow(false)
    val isAwaitingRetry: StateFlow<Boolean> = _isAwaitingRetry.asStateFlow()
    private val _retryCountdownSeconds = MutableStateFlow(0)
    val retryCountdownSeconds: StateFlow<Int> = _retryCountdownSeconds.asStateFlow()
    val isShowingFileImporter = MutableStateFlow(false)
    val itemIndexToRematch = MutableStateFlow<RematchIndex?>(null)
    val itemIndexToManuallyMatch = MutableStateFlow<ManualMatchInfo?>(null)
    val lastUserActionDate = MutableStateFlow<Instant?>(null)
    private val _sessionCompletedCount = MutableStateFlow(0)
    val sessionCompletedCount: StateFlow<Int> = _sessionCompletedCount.asStateFlow()
    private val _sessionTrashedCount = MutableStateFlow(0)
    val sessionTrashedCount: StateFlow<Int> = _sessionTrashedCount.asStateFlow()
    val selectedIndices = MutableStateFlow<Set<Int>>(emptySet())
    /** The anchor of a Shift-click range. */
    var lastSelectedIndex: Int? = null

    private val _showSendFeedback = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** A feedback draft about one row, for each "Report a Problem". */
    val showSendFeedback: SharedFlow<String> = _showSendFeedback.asSharedFlow()

    private val lock = Any()
    /** Lets one apply pass run at a time, so two passes never move the same row. */
    private val applyMutex = Mutex()
    private val intake = Channel<List<File>>(Channel.UNLIMITED)
    private var intakeJob: Job? = null
    private var retryJob: Job? = null
    /** Rows whose failure was the matching service being out of reach. */
    private val unavailable = mutableSetOf<UUID>()
    /** Rows whose match the user chose (not counted as automatic matches). */
    private val userMatched = mutableSetOf<UUID>()

    // ---- Intake ----

    /** Starts taking in added files; later calls do nothing. */
    fun start() = synchronized(lock) {
        if (intakeJob != null) return@synchronized
        intakeJob = scope.launch { for (batch in intake) process(batch) }
    }

    /** Queues files and folders; folders are searched for media files. */
    fun add(files: List<File>) {
        if (files.isEmpty()) return
        lastUserActionDate.value = Instant.now()
        intake.trySend(files)
    }

    /** Takes a drop if it holds a folder or a media file. */
    fun handleDrop(files: List<File>): Boolean {
        val usable = files.filter { it.isDirectory || isMedia(it) }
        if (usable.isEmpty()) return false
        add(usable)
        return true
    }

    private suspend fun process(batch: List<File>) {
        _processing.value = true
        try {
            val inputs = expand(batch)
            val known = beforeAfter.value.filter { it.state == ProcessingState.ready }.map { it.beforeURL.absoluteFile }.toSet()
            val fresh = inputs.filter { it.file.absoluteFile !in known }
            engine.process(fresh).collect { item ->
                val input = fresh.first { it.file == item.url }
                val row = rowFor(input, item.result)
                synchronized(lock) {
                    if (item.result.exceptionOrNull()?.let(::isServiceUnavailable) == true) unavailable += row.id
                    beforeAfter.update { it + row }
                    _results.update { it + item.result }
                }
            }
            if (settings.autoApplyRenames) applyRows(readyIndices())
            scheduleRetryIfNeeded()
        } finally {
            _processing.value = false
        }
    }

    /** Media files of [batch], each with the folder it was added from. */
    private suspend fun expand(batch: List<File>): List<RenamerInputFile> {
        _isExpandingFolders.value = batch.any { it.isDirectory }
        _expandedFileCount.value = 0
        try {
            val out = mutableListOf<RenamerInputFile>()
            for (entry in batch) {
                val files = if (entry.isDirectory) entry.walkTopDown().filter { it.isFile && isMedia(it) }.sortedBy { it.path }.toList() else listOf(entry)
                for (file in files) {
                    if (!isMedia(file) || file.name.startsWith(".") || isSkipped(file) || !longEnough(file)) continue
                    out += RenamerInputFile(file, if (entry.isDirectory) entry else file.absoluteFile.parentFile)
                    _expandedFileCount.value = out.size
                }
            }
            return out
        } finally {
            _isExpandingFolders.value = false
        }
    }

    /** A skip keyword ("sample") standing as a word of the name, when skipping is on. */
    private fun isSkipped(file: File): Boolean {
        if (!settings.skipKeywordsEnabled) return false
        val words = file.nameWithoutExtension.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).toSet()
        return settings.skipKeywords.any { it.lowercase(Locale.ROOT).trim() in words }
    }

    /** Shorter than the minimum running time, when that rule is on: skipped, or trashed if asked. */
    private fun longEnough(file: File): Boolean {
        if (!settings.minimumMediaDurationEnabled) return true
        val seconds = engine.assetProbe.durationSeconds(file) ?: return true
        if (seconds >= settings.minimumMediaDurationMinutes * 60) return true
        if (settings.trashShortDurationFiles && trash(file)) _sessionTrashedCount.update { it + 1 }
        return false
    }

    private fun rowFor(input: RenamerInputFile, result: Result<RenamerResult>): BeforeAfterItem = result.fold(
        onSuccess = { r ->
            val same = r.newURL.absoluteFile == input.file.absoluteFile
            BeforeAfterItem(
                beforeURL = input.file, parentFolder = input.parentFolder, afterURL = r.newURL.takeIf { !same },
                outcome = if (same) BeforeAfterOutcome.unchanged else BeforeAfterOutcome.renamed,
                message = if (same) "Already named correctly." else "",
                state = ProcessingState.ready, mediaType = r.parsedInfo.mediaType,
                audioLanguages = r.audioLanguages, languageMismatch = r.languageMismatch, remappingNote = r.remappingNote,
            )
        },
        onFailure = { e ->
            BeforeAfterItem(
                beforeURL = input.file, parentFolder = input.parentFolder, afterURL = null,
                outcome = BeforeAfterOutcome.failed,
                message = if (isServiceUnavailable(e)) SERVICE_UNAVAILABLE else e.message ?: "The file could not be matched.",
                state = ProcessingState.ready, mediaType = null,
            )
        },
    )

    // ---- Applying ----

    /** Applies the selected rows, or every ready row when none is selected. */
    suspend fun applySelected() {
        lastUserActionDate.value = Instant.now()
        val selected = selectedIndices.value
        applyRows(if (selected.isEmpty()) readyIndices() else selected.sorted())
    }

    private fun readyIndices(): List<Int> = beforeAfter.value.indices.filter { beforeAfter.value[it].state == ProcessingState.ready }

    private suspend fun applyRows(indices: List<Int>) = applyMutex.withLock {
        val moves = mutableListOf<History.Move>()
        for (index in indices) {
            val item = beforeAfter.value.getOrNull(index) ?: continue
            val result = _results.value.getOrNull(index)?.getOrNull() ?: continue
            if (item.state != ProcessingState.ready) continue
            // A file already named right has nothing to apply.
            if (item.outcome == BeforeAfterOutcome.unchanged) replace(item.id) { it.copy(state = ProcessingState.completed) }
            if (item.outcome != BeforeAfterOutcome.renamed) continue
            val bad = if (item.languageMismatch) "the audio is not in the preferred language" else badAudio(item.beforeURL)
            if (bad != null) {
                val trashed = trash(item.beforeURL)
                if (trashed) {
                    _sessionTrashedCount.update { it + 1 }
                    scope.launch { pipeline.rejected(result, bad) }
                }
                // A completed row with a language mismatch is what the list counts as trashed;
                // any other bad file counts as failed.
                replace(item.id) {
                    if (trashed && item.languageMismatch) it.copy(state = ProcessingState.completed, message = "Trashed: $bad.")
                    else it.copy(outcome = BeforeAfterOutcome.failed, message = if (trashed) "Trashed: $bad." else "Not renamed: $bad, and it could not be moved to the trash.")
                }
                continue
            }
            val target = item.afterURL ?: continue
            val placed = try {
                place(item.beforeURL, target)
            } catch (e: Exception) {
                replace(item.id) { it.copy(outcome = BeforeAfterOutcome.failed, message = e.message ?: "The file could not be moved.") }
                continue
            }
            moves += History.Move(item.id, item.beforeURL, placed)
            replace(item.id) { it.copy(afterURL = placed, state = ProcessingState.completed) }
            _sessionCompletedCount.update { it + 1 }
            statistics.recordRename(
                item.beforeURL.name, placed.name, result.parsedInfo.mediaType,
                result.match?.title ?: result.parsedInfo.title, item.id !in userMatched,
            )
            scope.launch { pipeline.placed(result, placed) }
        }
        if (moves.isNotEmpty()) {
            history._records.update { it + History.Record(moves, Instant.now()) }
            history._undoneRecords.value = emptyList()
        }
        // Applied rows can't be selected any more, so they leave the selection.
        selectedIndices.update { it - indices.toSet() }
    }

    /** Why the file's audio makes it a bad release; null when it is fine or was not checked. */
    private suspend fun badAudio(file: File): String? {
        val verdict = audioHealth?.evaluate(file) ?: return null
        return when (verdict) {
            AudioHealthVerdict.NoAudioTrack -> "the file has no audio track"
            AudioHealthVerdict.Undecodable -> "the audio could not be decoded"
            is AudioHealthVerdict.Silent -> "the audio is silent"
            else -> null
        }
    }

    /**
     * Moves [from] to [to] under the duplicate policy; gives where it ended up. A file of the same
     * name in another video container is a duplicate too, and gives way when it is replaced.
     * Throws when the policy keeps the existing file or the move fails.
     */
    private fun place(from: File, to: File): File {
        var target = to
        val existing = to.takeIf { it.exists() } ?: otherContainer(to, from)
        val policy = settings.duplicateFileHandlingPolicy
        if (existing != null && existing.absoluteFile != from.absoluteFile) {
            when (policy) {
                DuplicateFileHandlingPolicy.ALWAYS_REPLACE -> Unit
                DuplicateFileHandlingPolicy.KEEP_BOTH -> if (existing == to) target = numbered(to)
                DuplicateFileHandlingPolicy.REPLACE_IF_LARGER ->
                    if (from.length() <= existing.length()) throw IllegalStateException("A file as large or larger already exists at ${existing.name}.")
            }
        }
        target.absoluteFile.parentFile?.mkdirs()
        Files.move(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        if (existing != null && existing != to && policy != DuplicateFileHandlingPolicy.KEEP_BOTH) Files.deleteIfExists(existing.toPath())
        return target
    }

    /** "Name.mp4" beside the target "Name.mkv": the same title in another container; not [from] itself. */
    private fun otherContainer(to: File, from: File): File? = MEDIA_EXTENSIONS
        .filter { !it.equals(to.extension, ignoreCase = true) }
        .map { File(to.absoluteFile.parentFile, "${to.nameWithoutExtension}.$it") }
        .firstOrNull { it.exists() && it.absoluteFile != from.absoluteFile }

    /** "Name (2).mkv", "Name (3).mkv", … : the first that does not exist. */
    private fun numbered(file: File): File {
        var n = 2
        while (true) {
            val candidate = File(file.parentFile, "${file.nameWithoutExtension} ($n)" + file.extension.let { if (it.isEmpty()) "" else ".$it" })
            if (!candidate.exists()) return candidate
            n++
        }
    }

    // ---- Undo and redo ----

    /** Moves the last applied batch back; its rows are ready again. */
    suspend fun undoLast() {
        val record = history._records.value.lastOrNull() ?: return
        lastUserActionDate.value = Instant.now()
        history._records.update { it.dropLast(1) }
        val (back, failed) = record.moves.reversed().partition { move -> runCatching { moveBack(move) }.isSuccess }
        if (failed.isNotEmpty()) history._records.update { it + record.copy(moves = failed.reversed()) }
        if (back.isNotEmpty()) history._undoneRecords.update { it + record.copy(moves = back.reversed()) }
    }

    suspend fun undoAll() {
        while (history._records.value.isNotEmpty()) {
            val before = history._records.value
            undoLast()
            if (history._records.value == before) break
        }
    }

    /** Applies the last undone batch again. */
    suspend fun redo() {
        val record = history._undoneRecords.value.lastOrNull() ?: return
        lastUserActionDate.value = Instant.now()
        history._undoneRecords.update { it.dropLast(1) }
        val again = record.moves.mapNotNull { move ->
            runCatching {
                move.to.absoluteFile.parentFile?.mkdirs()
                Files.move(move.from.toPath(), move.to.toPath())
                replace(move.itemId) { it.copy(afterURL = move.to, state = ProcessingState.completed) }
                move
            }.onFailure { AppLogger.warning("Redo of '${move.from.name}' failed: ${it.message}") }.getOrNull()
        }
        if (again.isNotEmpty()) history._records.update { it + record.copy(moves = again) }
    }

    private fun moveBack(move: History.Move): History.Move {
        try {
            move.from.absoluteFile.parentFile?.mkdirs()
            Files.move(move.to.toPath(), move.from.toPath())
        } catch (e: Exception) {
            AppLogger.warning("Undo of '${move.to.name}' failed: ${e.message}")
            replace(move.itemId) { it.copy(message = "Could not be moved back: ${e.message ?: "the move failed"}") }
            throw e
        }
        replace(move.itemId) { it.copy(state = ProcessingState.ready) }
        return move
    }

    // ---- Matching again ----

    /** The single selected row that can be re-matched among its alternatives; null otherwise. */
    val rematchableIndex: Int?
        get() {
            val index = selectedIndices.value.singleOrNull() ?: return null
            if (beforeAfter.value.getOrNull(index)?.state != ProcessingState.ready) return null
            return index.takeIf { _results.value.getOrNull(index)?.getOrNull()?.alternativeResults?.isNotEmpty() == true }
        }

    /** The single selected row that can be matched by hand, with what its name says; null otherwise. */
    val manualMatchableIndex: ManualMatchInfo?
        get() {
            val index = selectedIndices.value.singleOrNull() ?: return null
            val item = beforeAfter.value.getOrNull(index)?.takeIf { it.state == ProcessingState.ready } ?: return null
            val parsed = _results.value.getOrNull(index)?.getOrNull()?.parsedInfo ?: ReleaseNameParser.parse(item.beforeURL.name)
            return ManualMatchInfo(index, parsed)
        }

    fun userInitiatedRematch(index: Int) {
        if (_results.value.getOrNull(index)?.getOrNull()?.alternativeResults?.isNotEmpty() == true) {
            itemIndexToRematch.value = RematchIndex(index)
        }
    }

    fun userInitiatedManualMatch() {
        manualMatchableIndex?.let { itemIndexToManuallyMatch.value = it }
    }

    suspend fun searchForManualMatch(query: String, kind: TMDBMediaKind): List<TMDBSearchResult> =
        engine.searchForManualMatch(query, kind)

    /** Renames row [id] after [match], one of its alternatives; the old match becomes one. */
    suspend fun acceptRematch(id: Int, match: TMDBSearchResult) {
        itemIndexToRematch.value = null
        val old = _results.value.getOrNull(id)?.getOrNull() ?: return
        val others = (listOfNotNull(old.match) + old.alternativeResults).filter { it.id != match.id }
        rematch(id, old.parsedInfo, match, others)
    }

    /** Renames row [id] after [match], found by the user, with [parsed] as the user corrected it. */
    suspend fun acceptManualMatch(id: Int, parsed: ParsedInfo, match: TMDBSearchResult) {
        itemIndexToManuallyMatch.value = null
        val type = when {
            match.mediaType == TMDBMediaKind.MOVIE -> MediaType.movie
            parsed.mediaType == MediaType.movie -> MediaType.series
            else -> parsed.mediaType
        }
        rematch(id, parsed.copy(mediaType = type), match, emptyList())
    }

    private suspend fun rematch(id: Int, parsed: ParsedInfo, match: TMDBSearchResult, alternatives: List<TMDBSearchResult>) {
        val item = beforeAfter.value.getOrNull(id) ?: return
        lastUserActionDate.value = Instant.now()
        val input = RenamerInputFile(item.beforeURL, item.parentFolder ?: item.beforeURL.absoluteFile.parentFile)
        val result = runCatching { engine.resolve(input, parsed, match, alternatives) }
            .onFailure { if (it is CancellationException) throw it }
        synchronized(lock) {
            val index = beforeAfter.value.indexOfFirst { it.id == item.id }.takeIf { it >= 0 } ?: return
            userMatched += item.id
            unavailable -= item.id
            val row = rowFor(input, result).copy(id = item.id)
            beforeAfter.update { it.toMutableList().also { l -> l[index] = row } }
            _results.update { list -> list.toMutableList().also { l -> if (index < l.size) l[index] = result } }
        }
        if (settings.autoApplyRenames) applyRows(listOf(id))
    }

    // ---- Retry while the matching service is out of reach ----

    private fun scheduleRetryIfNeeded() {
        if (synchronized(lock) { unavailable.isEmpty() }) return
        retryJob?.cancel()
        // The countdown is set first, so nobody sees the wait without its seconds.
        _retryCountdownSeconds.value = RETRY_SECONDS
        _isAwaitingRetry.value = true
        retryJob = scope.launch {
            for (seconds in RETRY_SECONDS downTo 1) {
                _retryCountdownSeconds.value = seconds
                delay(1_000)
            }
            _isAwaitingRetry.value = false
            retryServiceUnavailableItems()
        }
    }

    fun cancelRetry() {
        retryJob?.cancel()
        retryJob = null
        _isAwaitingRetry.value = false
        _retryCountdownSeconds.value = 0
    }

    /** Works out again the rows that failed because the matching service was out of reach. */
    suspend fun retryServiceUnavailableItems() {
        val retry = synchronized(lock) {
            beforeAfter.value.withIndex().filter { it.value.id in unavailable }.also { unavailable.clear() }
        }
        if (retry.isEmpty()) return
        _processing.value = true
        try {
            for ((_, item) in retry) {
                val input = RenamerInputFile(item.beforeURL, item.parentFolder ?: item.beforeURL.absoluteFile.parentFile)
                engine.process(listOf(input)).collect { streamed ->
                    synchronized(lock) {
                        val index = beforeAfter.value.indexOfFirst { it.id == item.id }.takeIf { it >= 0 } ?: return@collect
                        if (streamed.result.exceptionOrNull()?.let(::isServiceUnavailable) == true) unavailable += item.id
                        beforeAfter.update { it.toMutableList().also { l -> l[index] = rowFor(input, streamed.result).copy(id = item.id) } }
                        _results.update { list -> list.toMutableList().also { l -> if (index < l.size) l[index] = streamed.result } }
                    }
                }
            }
            if (settings.autoApplyRenames) applyRows(readyIndices())
        } finally {
            _processing.value = false
        }
        scheduleRetryIfNeeded()
    }

    // ---- Row actions ----

    /** Empties the list (the files stay where they are; undo history is kept). */
    fun clear() = synchronized(lock) {
        cancelRetry()
        unavailable.clear()
        userMatched.clear()
        beforeAfter.value = emptyList()
        _results.value = emptyList()
        selectedIndices.value = emptySet()
        lastSelectedIndex = null
    }

    /** Takes row [index] off the list. */
    fun removeItem(index: Int) = removeRows(setOf(index))

    fun removeSelected() = removeRows(selectedIndices.value)

    private fun removeRows(indices: Set<Int>) = synchronized(lock) {
        if (indices.isEmpty()) return@synchronized
        beforeAfter.update { list -> list.filterIndexed { i, _ -> i !in indices } }
        _results.update { list -> list.filterIndexed { i, _ -> i !in indices } }
        selectedIndices.value = emptySet()
        lastSelectedIndex = null
    }

    /** Shows the file where it is now. */
    fun smartRevealInFinder(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        val here = listOfNotNull(item.afterURL, item.beforeURL).firstOrNull { it.exists() } ?: item.beforeURL.absoluteFile.parentFile
        revealer.activateFileViewerSelecting(listOf(here))
    }

    /** Shows the folder the file came from. */
    fun showOriginalFile(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        revealer.activateFileViewerSelecting(listOf(item.beforeURL.takeIf { it.exists() } ?: item.beforeURL.absoluteFile.parentFile))
    }

    /** The new file name, or the file's own name when it gets none. */
    fun copyNewFilename(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        pasteboard.setString((item.afterURL ?: item.beforeURL).name)
    }

    fun copyNewPath(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        pasteboard.setString((item.afterURL ?: item.beforeURL).absolutePath)
    }

    fun copyOriginalFilename(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        pasteboard.setString(item.beforeURL.name)
    }

    /** Opens a feedback draft describing row [index]. */
    fun reportProblem(index: Int) {
        val item = beforeAfter.value.getOrNull(index) ?: return
        val draft = buildString {
            appendLine("There is a problem with this rename:")
            appendLine("Original: ${item.beforeURL.name}")
            appendLine("Renamed: ${item.afterURL?.name ?: "(not renamed)"}")
            item.mediaType?.let { appendLine("Type: ${it.name}") }
            if (item.message.isNotEmpty()) appendLine("Note: ${item.message}")
        }
        _showSendFeedback.tryEmit(draft)
    }

    private fun replace(id: UUID, change: (BeforeAfterItem) -> BeforeAfterItem) = synchronized(lock) {
        beforeAfter.update { list -> list.map { if (it.id == id) change(it) else it } }
    }

    companion object {
        /** Seconds before files that met an unreachable matching service are tried again. */
        const val RETRY_SECONDS = 120

        const val SERVICE_UNAVAILABLE = "Renaming service temporarily unavailable."

        private val MEDIA_EXTENSIONS = ReleaseNameParser.MEDIA_EXTENSIONS

        fun isMedia(file: File): Boolean = file.extension.lowercase(Locale.ROOT) in MEDIA_EXTENSIONS

        /** Unreachable, or answering with a server error: worth trying again later. */
        fun isServiceUnavailable(e: Throwable): Boolean =
            e is OrgoNetworkException || (e is OrgoApiException && e.status >= 500)

        /** The OS trash, where the desktop offers one. */
        fun moveToTrash(file: File): Boolean = runCatching {
            java.awt.Desktop.isDesktopSupported() &&
                java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH) &&
                java.awt.Desktop.getDesktop().moveToTrash(file)
        }.getOrDefault(false)
    }
}
