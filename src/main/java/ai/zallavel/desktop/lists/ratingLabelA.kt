package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder

/**
 * The value reaches ladder.rating unchanged; no range check or rounding happens here.
 */
internal fun ratingLabelA(ladder: CuratedLadder, value: Double) = ladder.rating(value)
