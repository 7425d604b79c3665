package ai.zallavel.core.lists

/** Where the editor reports a problem: the page, the name, the sort, the save, or one filter. */
sealed class CuratedEditorTarget {
    /** The server refused the list itself. */
    data object Page : CuratedEditorTarget()

    data object Name : CuratedEditorTarget()

    data object Sort : CuratedEditorTarget()

    /** The last save couldn't get through. */
    data object Save : CuratedEditorTarget()

    data class Filter(val kind: CuratedFilterKind) : CuratedEditorTarget()
}

/**
 * Editor stages a headless preview run can open (`ORGO_LISTS_PREVIEW=<rawValue>`). [opensNewList]
 * stages open the new-list editor; the others open the first list's editor.
 */
enum class CuratedEditorPreviewState(val rawValue: String, val opensNewList: Boolean) {
    /** A blank new list. */
    NEW("new", true),

    /** A new list with a name and filters. */
    FILLED("filled", true),

    /** A new list whose name and runtime are wrong. */
    INVALID("invalid", true),

    /** The preview still loading. */
    LOADING("loading", false),

    /** The preview failed. */
    FAILED("failed", false),
    ;

    companion object {
        /** The stage named [page]; null for any other page. */
        fun of(page: String): CuratedEditorPreviewState? = entries.firstOrNull { it.rawValue == page }
    }
}
