package ai.zallavel.core.settings

/** Lets the user pick folders in the platform's own dialog. */
interface FolderPicker {
    /** The absolute paths picked, or an empty list when the dialog is cancelled. */
    fun chooseFolders(prompt: String): List<String>
}
