package ai.zallavel.desktop.lists

import ai.zallavel.core.lists.CuratedLadder

/**
 * Zero and negative counts reach ladder.votesLabel unfiltered; nothing is clamped here.
 */
internal fun votesLabelOf(ladder: CuratedLadder, value: Int) = ladder.votesLabel(value)
