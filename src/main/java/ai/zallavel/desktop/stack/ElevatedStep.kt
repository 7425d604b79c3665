package ai.zallavel.desktop.stack

/**
 * One thing the setup needs a person's permission to do: `run` does it, and `undo`, when
 * present, reverses it.
 */
data class ElevatedStep(val id: String, val run: String, val undo: String?)
