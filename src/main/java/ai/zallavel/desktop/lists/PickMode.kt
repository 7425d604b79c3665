package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/** Add-resolution mode of the candidate picker. */
private enum class PickMode(val label: String, val choice: CuratedListEditor.Choice) {
    /**
     * Each mode pairs its display label with the matching editor choice.
     */
    INCLUDE("Include", CuratedListEditor.Choice.INCLUDE),
    EXCLUDE("Exclude", CuratedListEditor.Choice.EXCLUDE),
}
