package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor

/** One entry in a list catalogue: its label, its current choice and the action it runs. */
internal class CatalogueEntry(val id: String, val label: String, val choice: CuratedListEditor.Choice, val action: () -> Unit)
