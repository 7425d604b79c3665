package ai.zallavel.core.rename

import ai.zallavel.core.tmdb.TMDBSearchResult
import java.io.File
import java.util.UUID

/** How a file fared: given a new name, already named as the template wants, or not renamed. */
enum class BeforeAfterOutcome { renamed, unchanged, failed }

/** A row's stage: [ready] = its new name is worked out but not applied; [completed] = applied. */
enum class ProcessingState { ready, completed }

/**
 * One row of the renamer's Original → Renamed list.
 *
 * @param afterURL the new location; null when the file got no new name.
 * @param message why the file was not renamed, or a note on it; empty when there is none.
 * @param retriesOnNextScan a failed file the watcher tries again on its next scan.
 * @param audioLanguages the languages heard or tagged in its audio tracks (ISO 639-1 where known).
 * @param languageMismatch none of [audioLanguages] is the preferred one, so the file goes to the trash.
 * @param remappingNote how the episode number was mapped ("E1045 → S21E153"), shown as "Renumbered".
 */
data class BeforeAfterItem(
    val beforeURL: File,
    val parentFolder: File?,
    val afterURL: File?,
    val outcome: BeforeAfterOutcome,
    val message: String,
    val state: ProcessingState,
    val mediaType: MediaType?,
    val audioLanguages: List<String> = emptyList(),
    val languageMismatch: Boolean = false,
    val remappingNote: String? = null,
    val retriesOnNextScan: Boolean? = null,
    val id: UUID = UUID.randomUUID(),
)

/** A row (index into the coordinator's list) offered for manual matching, with what its name says. */
data class ManualMatchInfo(val id: Int, val parsedInfo: ParsedInfo)

/** A row (index into the coordinator's results) offered for re-matching among its alternatives. */
data class RematchIndex(val id: Int)

/** One file handed to the engine, with the folder it was found in. */
data class RenamerInputFile(val file: File, val parentFolder: File)

/** The engine's answer for one file: [url] is the file as handed in. */
data class RenamerStreamItem(val url: File, val result: Result<RenamerResult>)

/**
 * A file's worked-out new name.
 *
 * @param newURL where the file goes; equal to [originalURL] when its name is already right.
 * @param match the TMDB title chosen; null when the name came from the file name alone.
 * @param alternativeResults the other TMDB candidates, for re-matching.
 * @param downloadId the download client's id when the *arr history knew the file.
 * @param audioLanguages the languages of its audio tracks, when detection is on.
 * @param languageMismatch none of them is the preferred language (nor an allowed original one).
 */
data class RenamerResult(
    val originalURL: File,
    val newURL: File,
    val parsedInfo: ParsedInfo,
    val match: TMDBSearchResult?,
    val alternativeResults: List<TMDBSearchResult> = emptyList(),
    val episodeTitle: String? = null,
    val remappingNote: String? = null,
    val downloadId: String? = null,
    val audioLanguages: List<String> = emptyList(),
    val languageMismatch: Boolean = false,
)

/**
 * A value that may itself be null, told apart from "no value given": `null` leaves a field as it
 * is, `RenameSome(null)` clears it.
 */
data class RenameSome<T>(val value: T) {
    companion object {
        fun <T> pack(value: T): RenameSome<T> = RenameSome(value)
    }
}

