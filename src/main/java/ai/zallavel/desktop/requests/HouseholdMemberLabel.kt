package ai.zallavel.desktop.requests

import ai.zallavel.core.pipeline.PipelineHousehold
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

/**
 * "Added by" label built from a stored user id, resolved through the live
 * household roster: "Me" for the viewer, the member's name while they're
 * still a member, and nothing once they leave.
 *
 * The label is only shown when the household has another member.
 */
internal object HouseholdMemberLabel {

    /**
     * Whether the label for [addedByUserId] is shown: the household must have
     * another member, and then either [memberCount] is at least 2 or the id
     * resolves to "Me" or a current co-member.
     * [memberCount] is how many people the caller was handed (may include
     * the viewer).
     */
    fun shows(
        addedByUserId: String?,
        memberCount: Int,
    ): Boolean {
        // A null id never shows, whatever memberCount is.
        if (addedByUserId == null) return false
        // The roster is read on each call, so an id stops resolving once that member leaves.
        val household: PipelineHousehold = PipelineUi.household
        return household.hasOtherMembers &&
            (
                memberCount >= 2 ||
                    addedByUserId == household.userId ||
                    household.knownName(addedByUserId) != null
            )
    }

    /** "Me" for the viewer, a current member's name, or null for a null or unknown id. */
    internal fun displayName(addedByUserId: String?): String? {
        // Returning here lets the when below treat the id as non-null.
        addedByUserId ?: return null
        val household: PipelineHousehold = PipelineUi.household
        return when (
            addedByUserId
        ) {
            // This is checked before knownName, so the viewer always reads "Me" even if the roster
            // also names them.
            household.userId -> "Me"
            else -> household.knownName(addedByUserId)
        }
    }
}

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
