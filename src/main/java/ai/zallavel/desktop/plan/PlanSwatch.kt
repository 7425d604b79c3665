package ai.zallavel.desktop.plan

import ai.zallavel.core.net.Tier
import ai.zallavel.desktop.theme.MacColors
import androidx.compose.ui.graphics.Color

/** Fixed plan-panel colours that stay the same on every theme. */
object PlanSwatch {
    /** Free-tier bullets: no signal accent. */
    val neutral: Color = Color(0xFF8E8E93)
    /** Notification and member-limit bullets. */
    val notifyGreen: Color = Color(0xFF34C759)
    /** Everything about the household: seats, member status. */
    val householdTeal: Color = Color(0xFF30B0C7)
}

/** The tier's own colour: its card's anchor ring and border, its glyph. */
val Tier.tierColor: Color
    get() = when (this) {
        Tier.Free -> PlanSwatch.neutral
        Tier.Personal -> MacColors.systemBlue
        Tier.Household -> PlanSwatch.householdTeal
    }

/** [tierColor] deepened into a fill that a white label reads on (the tier's action buttons). */
val Tier.solidFill: Color get() = MacColors.fillUnderWhite(tierColor)
