package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder

/**
 * The label for a day count, taken from [CuratedLadder.days] of [ladder].
 */
internal fun daysLabel(ladder: CuratedLadder): (Int) -> String = ladder::days
