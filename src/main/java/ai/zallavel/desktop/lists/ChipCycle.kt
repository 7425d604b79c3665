package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/**
 * Include -> exclude -> clear cycling for a list chip: a single click includes, a second click
 * excludes (or clears when excluding is not allowed), a third click clears; alt-click, where
 * excluding is allowed, jumps straight to excluded (clearing if already excluded).
 */
internal object ChipCycle {
    const val NOTE = "Click to include, again to exclude, a third time to clear. Alt-click excludes."

    /**
     * Alt only counts when excluding is allowed; otherwise an alt-click acts like a plain click.
     */
    fun next(after: CuratedListEditor.Choice, canExclude: Boolean, alt: Boolean): CuratedListEditor.Choice = if (canExclude && alt) {
        if (after == CuratedListEditor.Choice.EXCLUDE) {
            CuratedListEditor.Choice.NONE
        } else {
            CuratedListEditor.Choice.EXCLUDE
        }
    } else {
        when (after) {
            CuratedListEditor.Choice.NONE -> CuratedListEditor.Choice.INCLUDE
            // Without excluding, the cycle has two states: NONE -> INCLUDE -> NONE.
            CuratedListEditor.Choice.INCLUDE -> if (canExclude) CuratedListEditor.Choice.EXCLUDE else CuratedListEditor.Choice.NONE
            CuratedListEditor.Choice.EXCLUDE -> CuratedListEditor.Choice.NONE
        }
    }
}
