package ai.zallavel.desktop.requests

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.pipeline.PipelineUi
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle

/** An item's "who added it" line: the adding member's name, or a household-wide count when
 *  several members have it (memberCount >= 2). Renders nothing when [HouseholdMemberLabel.shows]
 *  says so. Observes household changes so the line re-renders when members change. */
@Composable
fun HouseholdMemberLabel(
    addedByUserId: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = MacType.caption,
    memberCount: Int = 1,
) {
    // Subscribe before the early return so the label still recomposes when a household change
    // makes it start showing.
    rememberHouseholdRevision()
    if (!HouseholdMemberLabel.shows(addedByUserId, memberCount)) return
    val isMulti = memberCount >= 2
    val name = HouseholdMemberLabel.displayName(addedByUserId)
    val ink = RequestsColors.memberText(Mac.colors)
    // With memberCount 3, screen readers hear "3 household members have this item" while the
    // visible text reads "3 Members". A null name leaves "Added by ".
    val phrase = if (isMulti) "$memberCount household members have this item" else "Added by ${name ?: ""}"
    // clearAndSetSemantics replaces the glyph and text semantics, so only the phrase is announced.
    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = phrase },
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(if (isMulti) MacGlyphs.person2Fill else RequestsGlyphs.personFill,
            size = MacTokens.IconSize.xs, tint = ink)
        Text(text = if (isMulti) "$memberCount Members" else (name ?: ""), color = ink, style = style)
    }
}

/** A counter bumped on every household change; reading it makes the caller recompose. */
@Composable
fun rememberHouseholdRevision(): Int {
    val rev = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so one collection runs for as long as the label stays composed and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) { PipelineUi.household.changes.collect { rev.intValue++ } }
    return rev.intValue
}
