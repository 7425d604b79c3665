package ai.zallavel.desktop.integrations

import ai.zallavel.core.arr.LibraryHealthRow

/**
 * Library Health's words as pure functions, so the plain-language rules hold without a window: section names come
 * from their titles, and a host that was never checked is not marked as healthy.
 */
internal object LibraryHealthCopy {
    const val TITLE = "Library health"
    const val DESCRIPTION = "Sonarr and Radarr imports that missed the household's naming or folders."
    const val EMPTY_UNCHECKED = "Checks on the next Sonarr and Radarr poll."
    const val CHECK_NOW = "Check now"
    const val SHOW_IN_EXPLORER = "Show in Explorer"
    const val NOTES = "Notes"
    const val FIX_ALL_HELP =
        "Fixes only what cannot cost a file: renames whose name is free, settings, season folders and re-points " +
            "whose episodes are already in place."
    /**
     * Rows kept while collapsed; showAll and SHOW_FEWER label the toggle past this count.
     */
    const val COLLAPSED_ROWS = 4
    const val SHOW_FEWER = "Show fewer"

    fun sectionTitle(section: LibraryHealthRow.Section): String = section.title

    /** 0 reads as health only once something was checked; anything else counts the issues. */
    fun badge(count: Int, checked: Boolean): String = when {
        count == 0 -> if (checked) "All good" else "Not checked"
        // One issue gets its own case so the badge never reads "1 issues".
        count == 1 -> "1 issue"
        else -> "$count issues"
    }

    fun checked(time: String): String =
        "Checked $time. Replaced files go to the Recycle Bin."

    fun checkedClean(time: String): String = "No issues. Checked $time."

    fun showAll(count: Int): String = "Show all $count"

    fun fixAll(count: Int): String = "Fix $count automatically"

    /**
     * A lone automatic fix must be this row's own; included(3) reads "One of the 3 automatic
     * fixes."
     */
    fun included(count: Int): String =
        if (count == 1) "The automatic fix covers this." else "One of the $count automatic fixes."
}
