package ai.zallavel.desktop.hub

import ai.zallavel.desktop.components.macShadow
import ai.zallavel.desktop.onboarding.OnboardingSpinner
import ai.zallavel.desktop.theme.HubColors
import ai.zallavel.desktop.theme.HubTokens
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacPalette
import ai.zallavel.desktop.theme.MacTokens
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Files-hub subviews.
 */

private const val FULL_TURN = 360f
private const val CENTER = 0.5f

/** Modifier sugar: light-mode shadow + clip + glass fill + tint + border in one call. */
fun Modifier.liquidGlass(palette: MacPalette, shape: Shape, tint: Color = Color.Transparent): Modifier =
    (
        if (palette.isLight) {
            // The shadow is applied before the clip so the clip doesn't cut it off. Dark mode has
            // no shadow.
            this.macShadow(
                color = HubColors.scrim(0.08f),
                radius = HubTokens.Shadow.glassLightRadius,
                y = HubTokens.Shadow.glassLightY,
                shape = shape,
            )
        } else {
            this
        }
    )
        .clip(shape)
        .background(HubColors.glassFill(palette))
        .background(tint)
        .border(MacTokens.Border.thin, HubColors.glassStroke(palette), shape)

/** Themed hover tooltip. Used for truncated labels and any element whose
 *  full text isn't otherwise visible. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HubTooltip(text: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = Mac.colors
    val shape = RoundedCornerShape(MacTokens.Corner.xs)
    TooltipArea(
        modifier = modifier,
        tooltip = {
            Text(
                text,
                color = colors.text,
                style = MacTokens.Type.caption,
                modifier = Modifier
                    .clip(shape)
                    .background(colors.bg)
                    .border(MacTokens.Border.thin, colors.divider, shape)
                    .padding(horizontal = MacTokens.Spacing.sm, vertical = MacTokens.Spacing.xxs)
            )
        },
        content = content
    )
}

@Composable
fun SmallSpinner(tint: Color) {
    OnboardingSpinner(size = MacTokens.IconSize.base, tint = tint)
}

/** Singular/plural helper for file-count strings. */
private fun files(n: Int): String = if (n == 1) "file" else "files"

/**
 * Summary line for the current item counts or, when there are no items, for the results of
 * this session's actions.
 */
fun statusText(s: StatusInputs): String = when {
    // Processing overrides every count, including session results.
    s.processing -> "Processing..."
    // The combined case must come before the trashed-only and completed-only cases below, or a
    // session that did both would report only one of them.
    s.total == 0 && s.sessionCompleted > 0 && s.sessionTrashed > 0 && s.hasUserAction ->
        "${s.sessionCompleted} renamed, ${s.sessionTrashed} trashed for wrong language"
    s.total == 0 && s.sessionTrashed > 0 && s.hasUserAction ->
        "${s.sessionTrashed} ${files(s.sessionTrashed)} trashed for wrong language"
    s.total == 0 && s.sessionCompleted > 0 && s.hasUserAction ->
        "${s.sessionCompleted} ${files(s.sessionCompleted)} processed successfully"
    // With no items and no user action, session counts are ignored, so this reads "No files yet"
    // even if earlier work exists.
    s.total == 0 -> "No files yet"
    else -> {
        val c = s.counts
        // For example, completed 2, trashed 1, failed 0 gives "2 renamed, 1 trashed".
        val parts = buildList {
            if (c.completed > 0) add("${c.completed} renamed")
            if (c.trashed > 0)   add("${c.trashed} trashed")
            if (c.failed > 0)    add("${c.failed} failed")
        }
        // Any ready item wins, so mixed states show only the ready count. Totals with every count
        // at zero read "0 files ready to rename".
        if (c.ready == 0 && parts.isNotEmpty()) when {
            c.completed > 0 && c.trashed == 0 && c.failed == 0 ->
                "${c.completed} ${files(c.completed)} renamed successfully"
            c.trashed > 0 && c.completed == 0 && c.failed == 0 ->
                "${c.trashed} ${files(c.trashed)} trashed for wrong language"
            else -> parts.joinToString(", ")
        } else {
            "${c.ready} ${files(c.ready)} ready to rename"
        }
    }
}

fun statusTone(s: StatusInputs): StatusTone {
    val c = s.counts
    return when {
        // Success needs everything renamed, with nothing ready, trashed or failed. Any trashed or
        // failed item with nothing ready is a warning.
        s.total > 0 && c.ready == 0 && c.completed > 0 && c.trashed == 0 && c.failed == 0 -> StatusTone.Success
        s.total > 0 && c.ready == 0 && (c.failed > 0 || c.trashed > 0) -> StatusTone.Warning
        // This is checked before the completed case, so any trashed file in the session makes the
        // tone a warning.
        s.total == 0 && s.hasUserAction && s.sessionTrashed > 0 -> StatusTone.Warning
        s.total == 0 && s.hasUserAction && s.sessionCompleted > 0 -> StatusTone.Success
        else -> StatusTone.Neutral
    }
}
