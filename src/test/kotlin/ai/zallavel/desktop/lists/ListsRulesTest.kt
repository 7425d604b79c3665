/*
 * Checks two pure list rules: how a preview diff counts titles leaving and joining, and how a
 * filter chip steps between include, exclude and clear.
 */
package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedListEditor.Choice
import ai.zallavel.core.tmdb.TMDBMediaKind
import ai.zallavel.core.tmdb.TMDBSearchResult
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ListsRulesTest {

    private fun titles(ids: IntRange, kind: TMDBMediaKind = TMDBMediaKind.MOVIE) = ids.map { TMDBSearchResult(it, "T$it", null, mediaType = kind) }

    @Test
    fun aCappedPreviewOnlyCountsTheSavedHeadAsLeavingAndTellsAShowFromAMovieOfTheSameId() {
        // Saved holds movies 1–50, and the preview holds movies 2–40 plus series 1. Only movie 1
        // is expected to leave, not 41–50. Series 1 joins even though movie 1 was saved, because
        // its key carries its kind.
        val diff = PreviewDiff(saved = titles(1..50), preview = titles(2..40) + titles(1..1, TMDBMediaKind.SERIES), maxItems = 100)
        assertTrue(diff.isCapped)
        assertEquals(listOf(1), diff.leaving.map { it.id })
        assertEquals(setOf("SERIES-1"), diff.joining)
    }

    @Test
    fun aChipCyclesIncludeExcludeClearAndAltJumpsToExcludedOnlyWhereExcludingIsAllowed() {
        assertEquals(
            listOf(Choice.INCLUDE, Choice.EXCLUDE, Choice.NONE),
            listOf(Choice.NONE, Choice.INCLUDE, Choice.EXCLUDE).map { ChipCycle.next(it, canExclude = true, alt = false) },
        )
        // Without exclusion INCLUDE steps straight to NONE. Alt jumps to EXCLUDE only where
        // excluding is allowed; otherwise it steps as usual.
        assertEquals(Choice.NONE, ChipCycle.next(Choice.INCLUDE, canExclude = false, alt = false))
        assertEquals(Choice.EXCLUDE, ChipCycle.next(Choice.INCLUDE, canExclude = true, alt = true))
        assertEquals(Choice.INCLUDE, ChipCycle.next(Choice.NONE, canExclude = false, alt = true))
    }
}
