package ai.zallavel.desktop.stack

import ai.zallavel.core.logging.AppLogger
import java.io.IOException
import java.util.Locale

/**
 * The close of a first-run install try: journal the reversal, run the elevated
 * blocks, and turn the outcome into a line for the card.
 *
 * A failure keeps nothing but the failure; a success keeps the journal entries
 * ([keep] clears the journal).
 *
 * @param journal the record crash recovery reads
 * @param elevated runs a declared list of privileged blocks in one approved window
 * @param rollback plays [journal] back in reverse
 */
class JournalledInstall(
    private val journal: StackJournal,
    private val elevated: ElevatedInstaller,
    private val rollback: StackRollback,
) {
    /**
     * Opening sweep: an earlier try that didn't finish is undone first. Returns a
     * finished line only when the removal itself could not complete.
     */
    public fun undoEarlier(): String? {
        if (journal.isEmpty()) return null
        val undone = rollback.undo()
        // A completed undo returns null, so only an incomplete removal produces a line.
        return (undone as? StackRollback.Outcome.Incomplete)
            ?.let { "Setup couldn't undo an earlier try. ${it.message}" }
    }

    /**
     * Run [steps] for [service] and return a finished sentence for the card if the
     * install didn't complete, or null on success. The journal entries are written
     * *before* the elevated window opens. [discard] is invoked when the install was
     * declined or failed.
     */
    public fun run(service: StackService, steps: List<ElevatedStep>, discard: () -> Unit = {}): String? {
        // Entries are written before elevation so a crash mid-window still leaves a reversal
        // record. Steps without an undo are never journalled.
        for (step in steps) step.undo?.let { journal.add(StackJournal.Entry.Elevated(service, step.id, it)) }

        val outcome = try {
            elevated.run(steps, "install-${service.name.lowercase(Locale.ROOT)}")
        } catch (e: IOException) {
            // Marked rolled back, so the journal is cleared without running the rollback.
            ElevatedInstaller.Outcome.Failed(
                "Windows PowerShell couldn't be started: ${e.message}", emptyList(), rolledBack = true,
            )
        }

        return when (outcome) {
            // The journal entries stay until keep() is called.
            ElevatedInstaller.Outcome.Done -> null
            ElevatedInstaller.Outcome.Declined -> {
                // Declined means nothing ran, so the entries are dropped without playing them
                // back.
                journal.clear()
                discard()
                "Windows didn't allow the install, so nothing was changed."
            }
            is ElevatedInstaller.Outcome.Failed -> {
                AppLogger.warning("[StackSetup] ${service.displayName} install: ${outcome.message}")
                discard()
                if (outcome.rolledBack) {
                    journal.clear()
                    // Without the "Tell the person: " marker this is empty and the generic line is
                    // used. "Disk error. Tell the person: Free some space." gives "Free some
                    // space."
                    val reason = outcome.message.substringAfter("Tell the person: ", "").trim()
                    if (reason.isNotEmpty()) "${service.displayName} didn't install. $reason"
                    else "${service.displayName} didn't install. Nothing was left behind, so you can try again."
                } else {
                    // Nothing was reverted, so the journal is played back here.
                    failAndUndo(service, "${service.displayName} didn't install.")
                }
            }
        }
    }

    /**
     * Close a failed try: undo what the journal names and say whether that
     * removal completed.
     */
    public fun failAndUndo(service: StackService, message: String): String {
        val undone = rollback.undo()
        val line = if (undone is StackRollback.Outcome.Incomplete)
            "$message Setup couldn't remove what it installed (${undone.message}). Try again to finish removing it."
        else "$message Nothing was left behind, so you can try again."
        AppLogger.warning("[StackSetup] ${service.displayName}: $line")
        return line
    }

    /** A successful install: the journal is cleared so nothing is rolled back. */
    public fun keep() {
        journal.clear()
    }
}
