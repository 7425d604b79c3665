package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import java.io.IOException

/**
 * Reverses what the wizard recorded in its journal, newest first.
 *
 * Connections are forgotten through [forgetConnection]; machine-level installs are torn down
 * through the elevated path, run under the label "rollback".
 */
class StackRollback(
    private val journal: StackJournal,
    private val elevated: ElevatedInstaller,
    private val forgetConnection: (StackService, String) -> Unit,
) {
    /**
     * Only Undone means the journal was cleared.
     */
    sealed class Outcome {
        data object NothingToUndo : Outcome()
        data object Undone : Outcome()
        data class Incomplete(val message: String) : Outcome()
    }

    fun undo(): Outcome {
        val entries = journal.getEntries()
        if (entries.isEmpty()) return Outcome.NothingToUndo

        // Reversed so that entries are taken back in the opposite order to how they were
        // journaled.
        val newestFirst = entries.reversed()

        // Connections first; a failed forget is only logged and does not block the teardown.
        newestFirst.filterIsInstance<StackJournal.Entry.Connection>().forEach { connection ->
            runCatching { forgetConnection(connection.service, connection.connectionId) }
                .onFailure { error ->
                    AppLogger.warning("[StackSetup] forgetting ${connection.service.displayName}: ${error.message}")
                }
        }

        val steps = undoSteps(newestFirst)
        // With no elevated entries, the journal is cleared without running the elevated path at
        // all.
        if (steps.isEmpty()) {
            journal.clear()
            return Outcome.Undone
        }

        // A start failure becomes Incomplete rather than an exception. As with Declined, the
        // journal is kept, so a later undo repeats the same steps.
        val outcome = try {
            elevated.run(steps, "rollback", rollBackOnFailure = false)
        } catch (error: IOException) {
            ElevatedInstaller.Outcome.Failed("Windows PowerShell couldn't be started: ${error.message}", emptyList(), true)
        }

        return when (outcome) {
            ElevatedInstaller.Outcome.Done -> {
                journal.clear()
                Outcome.Undone
            }
            ElevatedInstaller.Outcome.Declined ->
                Outcome.Incomplete("Windows didn't allow setup to remove what it installed.")
            is ElevatedInstaller.Outcome.Failed -> Outcome.Incomplete(outcome.message)
        }
    }

    companion object {
        /**
         * Pure: what has to run to take this set of journal writes back, newest first. Each undo
         * command is wrapped so that its failure doesn't stop the ones after it.
         */
        fun undoSteps(newestFirst: List<StackJournal.Entry>): List<ElevatedStep> =
            newestFirst.filterIsInstance<StackJournal.Entry.Elevated>()
                .map {
                    // The empty catch swallows each failure so the later steps still run. A Radarr
                    // entry with id 3 gets the step id "undo-radarr-3".
                    ElevatedStep(
                        "undo-${it.service.name.lowercase()}-${it.id}",
                        "try { ${it.undo} } catch { }",
                        null,
                    )
                }
    }
}
