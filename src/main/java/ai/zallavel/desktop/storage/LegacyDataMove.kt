package ai.zallavel.desktop.storage

import java.io.File
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files

/**
 * Moves user data from beside the program into another folder, leaving the
 * program's own files in place.
 */
object LegacyDataMove {

    private val programFolders = setOf("app", "runtime")
    private val programExtensions = setOf("exe", "dll", "ico")

    /**
     * What belongs to the program rather than to the user: its `app` and
     * `runtime` folders, and files with an exe, dll or ico extension.
     */
    fun isProgramFile(entry: File): Boolean =
        if (entry.isDirectory) entry.name.lowercase() in programFolders
        else entry.extension.lowercase() in programExtensions

    /** Returns one report per entry moved or failed to move, for the caller to log. */
    fun run(from: File, to: File): List<String> {
        // Canonical paths treat two spellings of one folder as the same folder, and then there is
        // nothing to move.
        if (!from.isDirectory || from.canonicalFile == to.canonicalFile) return emptyList()

        val moved = from.listFiles()
            ?.filterNot { isProgramFile(it) }
            .orEmpty()
            .takeIf { it.isNotEmpty() } ?: return emptyList()

        // The destination is created only when there is something to move.
        to.mkdirs()

        return moved.mapNotNull { entry ->
            val target = File(to, entry.name)

            // The destination wins: anything already there is left untouched
            // and the entry is skipped.
            if (target.exists()) return@mapNotNull null

            // A failed entry is reported and the remaining entries still move.
            runCatching { move(entry, target) }
                .map { "Moved ${entry.name} from ${entry.parent} to ${target.parent}" }
                .getOrElse { "Could not move ${entry.name} from ${entry.parent}: ${it.message}" }
        }
    }

    private fun move(entry: File, target: File) {
        // A non-empty folder cannot be renamed across filesystems; it is
        // copied instead.
        try {
            Files.move(entry.toPath(), target.toPath())
        } catch (_: DirectoryNotEmptyException) {
            copyThenSwap(entry, target)
        }
    }

    /**
     * Copies [entry] beside [target] under a staging name, renames the copy
     * into place only once it is complete, and then deletes [entry].
     */
    internal fun copyThenSwap(entry: File, target: File) {
        // Staging sits in the destination folder, so the final rename stays on one filesystem.
        val staging = File(target.parentFile, target.name + STAGING_SUFFIX)

        // A leftover staging copy is an unfinished earlier attempt.
        if (staging.exists() && !staging.deleteRecursively()) {
            throw IllegalStateException("an unfinished copy could not be cleared")
        }

        if (!entry.copyRecursively(staging)) {
            staging.deleteRecursively()
            throw IllegalStateException("copy stopped part way")
        }
        Files.move(staging.toPath(), target.toPath())
        // The source is removed last, so the data is never absent from both places.
        entry.deleteRecursively()
    }

    private const val STAGING_SUFFIX = ".moving"
}
