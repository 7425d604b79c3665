package ai.zallavel.desktop.hub

import ai.zallavel.core.rename.BeforeAfterItem
import ai.zallavel.core.rename.BeforeAfterOutcome
import ai.zallavel.core.rename.MediaType
import ai.zallavel.core.rename.ProcessingState
import ai.zallavel.core.rename.RenamerCoordinator
import java.io.File
import java.time.Instant

/**
 * Preview-only fixture: when the environment variable asks for it, stages synthetic
 * before/after items so the review UI can be shown without running a real scan.
 */
object HubPreview {
    private const val VARIABLE = "ORGO_HUB_PREVIEW"

    /**
     * If [VARIABLE] contains `rows`, injects two synthetic staged renames into the
     * coordinator's `beforeAfter`. With `ready` the items are in the ready state,
     * otherwise completed. No-op if the variable is unset.
     */
    fun apply(coordinator: () -> RenamerCoordinator) {
        val flags = System.getenv(VARIABLE) ?: return
        // Flags are comma-separated and trimmed, so "rows, ready" sets both; order and repeats
        // don't matter.
        val parts = flags.split(',').map { it.trim() }.toSet()
        if ("rows" !in parts) return
        // Any value without ready yields completed items.
        val state = if ("ready" in parts) ProcessingState.ready else ProcessingState.completed
        // Only File paths are built here; nothing is created or written on disk.
        val dir = File(System.getProperty("java.io.tmpdir"), "zallavel-hub-preview")

        fun row(from: String, to: String) = BeforeAfterItem(
            beforeURL = File(dir, from),
            parentFolder = dir,
            afterURL = File(dir, to),
            outcome = BeforeAfterOutcome.renamed,
            message = "",
            state = state,
            mediaType = MediaType.series,
            audioLanguages = listOf("en"),
        )

        val synthetic = listOf(
            row(
                "Kill Jackie S01E07 The Mamas   The Papas 1080p AMZN WEB-DL DD 5 1 H 264-playWEB.mkv",
                "Kill Jackie - S01E07 - The Mamas and the Papas.mkv",
            ),
            row(
                "Kill Jackie S01E01 Burning Down The House 1080p AMZN WEB-DL DD 5 1 H 264-playWEB.mkv",
                "Kill Jackie - S01E01 - Burning Down the House.mkv",
            ),
        )
        val c = coordinator()
        // This replaces whatever list the coordinator held; the synthetic rows are not appended.
        c.beforeAfter.value = synthetic
        c.lastUserActionDate.value = Instant.now()
    }
}
