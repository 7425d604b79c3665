package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder

/**
 * NaN, negative or out-of-range values are passed on to ladder.rating as given.
 */
internal fun ratingLabelB(ladder: CuratedLadder, value: Double) = ladder.rating(value)
