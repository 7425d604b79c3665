package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder

/**
 * No clamping here, so any Double value, including NaN, goes to ladder.rating.
 */
internal fun ratingLabelC(ladder: CuratedLadder, value: Double) = ladder.rating(value)
