package ai.zallavel.desktop.integrations

import ai.zallavel.desktop.components.MacGlyph
import ai.zallavel.desktop.theme.Mac
import ai.zallavel.desktop.theme.MacGlyphs
import ai.zallavel.desktop.theme.MacTokens
import ai.zallavel.desktop.theme.MacType
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun QualityProfileNotice(serverType: ArrServerType) {
    val colors = Mac.colors
    Row(
        modifier = Modifier.tintedBox(colors.iconWarning, MacTokens.Border.base),
        horizontalArrangement = Arrangement.spacedBy(MacTokens.Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MacGlyph(
            glyph = MacGlyphs.exclamationTriangleFill,
            size = MacTokens.IconSize.body(),
            tint = colors.iconWarning,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(MacTokens.Spacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Quality Profile Setup Required",
                style = calloutSemibold,
                color = colors.warningText,
            )
            // This wizard only selects existing profiles, so they must exist on the named server
            // beforehand.
            Text(
                text = "For best results, set up TRaSH Guides quality " +
                    "profiles in ${serverType.displayName} first. This wizard will " +
                    "select from your existing profiles.",
                style = MacType.caption,
                color = colors.tertiaryText,
            )
            // The link target depends on the server type.
            ExternalLink(
                title = "View TRaSH Guides Setup",
                url = getTrashGuidesSetupURL(serverType),
            )
        }
    }
}

/**
 * The receiver is unused. This only names the icon size used for body text, so calls read
 * MacTokens.IconSize.body() and resolve to smPlus.
 */
private fun MacTokens.IconSize.body() = MacTokens.IconSize.smPlus

@Composable
private fun RootFolderSectionIfNeeded(state: TrashWizardState) {
    // Enter and exit share one 400 ms timing. Both anchor at the top, so the section grows and
    // collapses from its top edge. Once needsRootFolder turns false, the content is removed only
    // after the exit animation ends.
    AnimatedVisibility(
        visible = state.needsRootFolder,
        enter = fadeIn(animationSpec = tween(400))
            + expandVertically(animationSpec = tween(400), expandFrom = Alignment.Top),
        exit = fadeOut(animationSpec = tween(400))
            + shrinkVertically(animationSpec = tween(400), shrinkTowards = Alignment.Top),
    ) {
        // Here this is the AnimatedVisibilityScope, passed on so the content can join this
        // transition.
        rootFolderSectionContent(state = state, scope = this)
    }
}
